package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.versioned.CacComment;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * This class maps fields from incoming data to CacComment and
 * vice-versa for each sync type
 * 
 */
public class CacCommentMapper extends MapperImpl<CacComment> {

	public CacCommentMapper(DatabaseHelper helper) {
		super(helper);
	}

	/**
	 * Only CREATE produces fields. UPDATE returns null rather than a map, other types return
	 * an empty map, and a null casSyncType throws NullPointerException.
	 */
	@Override
	public Map<String, String> getPairs(CacComment object,Integer casSyncType) throws TechnicalException{
		Map<String, String> map = new HashMap<String, String>();

		switch (casSyncType) {
		case CasSyncType.CREATE:
			map.put("id", object.getServerId());

			map.put("content", object.getContent());
			
			map.put("type", object.getAType());			

			map.put("created_at", MapperUtils.formatDate(object.getCreatedAt()));			
			
			break;
		case CasSyncType.UPDATE:
			return null;
		default:
			break;
		}

		return map;
	}

	@Override
	public CacComment getEntity(Map<String,String> pairs) throws TechnicalException{
		CacComment obj = new CacComment();

		obj.setServerId(pairs.get("id"));
		obj.setContent(pairs.get("content"));
		// created_by and deleted_at are only read; getPairs never sends them.
		obj.setCreatedBy(pairs.get("created_by"));
		obj.setAType(pairs.get("type"));
		obj.setCreatedAt(MapperUtils.parseDate(pairs.get("created_at")));		
		obj.setDeletedAt(MapperUtils.parseDate(pairs.get("deleted_at")));

		return obj;
	}

	@Override
	public Boolean allowGET() {
		return true;
	}

	@Override
	public Boolean allowPOST() {
		return true;
		
	}

	/**
	 * Comments can be fetched and created but not updated.
	 */
	@Override
	public Boolean allowPUT() {
		return false;
	}

}
