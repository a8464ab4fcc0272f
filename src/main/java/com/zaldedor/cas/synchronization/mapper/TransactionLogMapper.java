/*
 * Reads a TransactionLog from server pairs. tr_id becomes the server id, updated_at is parsed with
 * the inherited date format, and status_id becomes an Integer. getPairs returns null, and only GET
 * is allowed.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.virtual.TransactionLog;

import java.text.ParseException;
import java.util.Map;

public class TransactionLogMapper extends MapperImpl<TransactionLog>{



	public TransactionLogMapper(DatabaseHelper helper) {
		super(helper);
	}

	@Override
	public Map<String, String> getPairs(TransactionLog trans, Integer casSyncType) throws TechnicalException {
		return null;
	}

	@Override
	public TransactionLog getEntity(Map<String, String> pairs) throws TechnicalException {
		TransactionLog trans = new TransactionLog();
		try {
			trans.setServerId(pairs.get("tr_id"));
			trans.setUpdated(toDate(pairs.get("updated_at")));
			// Integer.valueOf throws NumberFormatException for a missing or non-numeric status_id,
			// and that exception is not caught here.
			trans.setStatusId(Integer.valueOf(pairs.get("status_id")));
	
		} catch (ParseException e) {
			// A malformed updated_at, such as one without the HH:mm:ss part, is rethrown as
			// TechnicalException.
			throw new TechnicalException(e);
		}
		
		return trans;
		
	}
	
	@Override
	public Boolean allowGET() {
		return true;
	}

	@Override
	public Boolean allowPUT() {
		return false;
	}

	@Override
	public Boolean allowPOST() {
		return false;
	}


}
