/*
 * Contract for turning one entity type into string key/value pairs and back, with getEntities for
 * lists and three flags that say whether GET, PUT and POST apply.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;

import java.util.List;
import java.util.Map;

public interface MapperIfc<T> {

	Map<String, String> getPairs(T obj, Integer casSyncType) throws TechnicalException;
	T getEntity(Map<String, String > pairs) throws TechnicalException;
	List<T> getEntities(List<Map<String, String>> propertyList) throws TechnicalException;
	
	
	Boolean allowGET();
	Boolean allowPUT();
	Boolean allowPOST();
	
	
}
