/*
 * Shared base for the entity mappers. Subclasses supply getPairs and getEntity, and this class
 * adds getEntities plus converters between strings and Boolean, Integer and Date, each of which
 * passes null through as null.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class MapperImpl<T> implements MapperIfc<T> {
	
	protected DatabaseHelper helper;
	/**
	 * There is one formatter per mapper, using a 24-hour pattern. SimpleDateFormat holds mutable
	 * state, so date calls on one mapper shouldn't run on several threads at once.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	
	public MapperImpl(DatabaseHelper helper){
		this.helper = helper;
	}
	
	@Override
	public abstract Map<String, String> getPairs(T obj, Integer casSyncType) throws TechnicalException;
	
	@Override
	public abstract T getEntity(Map<String, String> pairs) throws TechnicalException;
	
	@Override
	public List<T> getEntities(List<Map<String, String>> propertyList)
			throws TechnicalException {
		List<T> list = new ArrayList<T>();
		for (Map<String, String> propertyMap : propertyList) {
			list.add(getEntity(propertyMap));
		}
		return list;
	}
	
	protected String fromBool(Boolean val){
		if (val==null) return null;
		return val ? "1" : "0";
	}
	
	protected Boolean toBool(String val){
		// Only the exact string "true" gives TRUE; "1", which is what fromBool writes, gives
		// FALSE.
		return val==null ? null : (val.equals("true"));
	}
	
	protected Integer toInteger(String str) {
		if (str == null) {
			return null;
		}
		// Non-numeric text such as "1.5" throws NumberFormatException.
		return Integer.valueOf(str);
	}
	
	protected String toString(Integer val) {
		if (val == null)
			return null;
		return val.toString();
	}
	
	protected Date toDate(String date) throws ParseException{
		if (date==null) return null;
		return sdf.parse(date);
	}
	
	protected String fromDate(Date date){
		if (date==null) return null;
		return sdf.format(date);
	}
	
}
