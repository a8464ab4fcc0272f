/*
 * Maps binary file records. Outgoing, it sends the file name, signature and server id for any sync
 * type. Incoming, it builds a CasBinary from the name, size and id, and the signature is not read
 * back.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.core.CasBinary;

import java.util.HashMap;
import java.util.Map;

public class CasBinaryMapper extends MapperImpl<CasBinary> {

	public CasBinaryMapper(DatabaseHelper helper) {
		super(helper);
	}

	@Override
	public Boolean allowGET() {
		return true;
	}
	
	@Override
	public Boolean allowPUT() {
		return true;
	}

	@Override
	public Boolean allowPOST() {
		return true;
	}

	@Override
	public Map<String, String> getPairs(CasBinary entity, Integer casSyncType)
			throws TechnicalException {
		Map<String, String> pairs = new HashMap<String, String>();
		pairs.put("file_name", entity.getName());
		pairs.put("signature", entity.getSignature());
		pairs.put("id", entity.getServerId());
		return pairs;
	}

	@Override
	public CasBinary getEntity(Map<String, String> pairs)
			throws TechnicalException {
		CasBinary binary = new CasBinary();
		binary.setName(pairs.get("file_name"));
		// The server's file name is also stored as the server location.
		binary.setServerLocation(pairs.get("file_name"));
		// file_size must be present and a decimal long; otherwise Long.valueOf throws
		// NumberFormatException, which is not wrapped in TechnicalException.
		binary.setSize(Long.valueOf(pairs.get("file_size")));
		binary.setServerId(pairs.get("id"));
		return binary;
	}

}
