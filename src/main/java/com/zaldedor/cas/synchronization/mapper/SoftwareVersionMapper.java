/*
 * Reads a SoftwareVersion from server pairs: url is URL-decoded as UTF-8 and version is copied.
 * getPairs returns null, and only GET is allowed.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.virtual.SoftwareVersion;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class SoftwareVersionMapper extends MapperImpl<SoftwareVersion> {

	public SoftwareVersionMapper(DatabaseHelper helper) {
		super(helper);
	}

	@Override
	public Map<String, String> getPairs(SoftwareVersion upd, Integer casSyncType) throws TechnicalException {
		return null;
	}

	@Override
	public SoftwareVersion getEntity(Map<String, String> pairs) throws TechnicalException {
		SoftwareVersion upd = new SoftwareVersion();
		try {
			// URLDecoder turns "%2F" into "/" and "+" into a space, so "a%2Fb+c" becomes "a/b c".
			// A missing url key passes null here and throws NullPointerException.
			upd.setUrl(URLDecoder.decode(pairs.get("url"), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Every Java runtime supports UTF-8, so this branch only satisfies the checked
			// exception.
			throw new TechnicalException(e);
		}
		upd.setVersion(pairs.get("version"));
		return upd;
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
