/*
 * Builds a License from server pairs by copying signature and ekey and passing url through
 * EncryptionManager.urlDecode. getPairs returns null; allowGET answers false, while allowPUT and
 * allowPOST answer true.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.virtual.License;
import com.zaldedor.cas.utils.EncryptionManager;

import java.util.Map;

public class LicenseMapper extends MapperImpl<License> {

	public LicenseMapper(DatabaseHelper helper) {
		super(helper);
	}

	@Override
	public Map<String, String> getPairs(License license, Integer casSyncType) throws TechnicalException {
		return null;
	}

	@Override
	public License getEntity(Map<String, String> pairs) throws TechnicalException {
		License lic = new License();
		// Each call makes a new License, and a key missing from pairs leaves that field null,
		// since Map.get returns null for absent keys.
		lic.setSignature(pairs.get("signature"));
		lic.setUrl(EncryptionManager.urlDecode(pairs.get("url")));
		lic.setEKey(pairs.get("ekey"));
		return lic;
	}

	@Override
	public Boolean allowGET() {
		return false;
	}

	@Override
	public Boolean allowPUT() {
		return true;
	}

	@Override
	public Boolean allowPOST() {
		return true;
	}

}
