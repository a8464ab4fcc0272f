/*
 * Maps users between the local database and synchronization maps. getPairs sends profile fields,
 * the cash limit, the blacklist flag, the date of birth in GMT, the stored server PIN, the token
 * and the regions. getEntity rebuilds a CasUser from the server's fields and hashes any incoming
 * PIN before storing it. An EncryptionManager is created from the helper in the constructor, and
 * every user built here starts as a non-admin.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.synchronization.MapperUtils;
import com.zaldedor.cas.utils.EncryptionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class CasUserMapper extends MapperImpl<CasUser> {

	private EncryptionManager encryptM;

	public CasUserMapper(DatabaseHelper helper) {
		super(helper);
		encryptM = new EncryptionManager(helper);
	}

	@Override
	public Boolean allowPUT() {
		return true;
	}

	@Override
	public Boolean allowGET() {
		return true;
	}

	@Override
	public Boolean allowPOST() {
		return true;
	}

	@Override
	public Map<String, String> getPairs(CasUser user, Integer casSyncType)
			throws TechnicalException {
		Map<String, String> pairs = new HashMap<String, String>();
		SLog.i("In getPairs() of CasUserMapper");

		pairs.put("user_id", user.getServerId());
		pairs.put("first_name", user.getFirstName());
		pairs.put("last_name", user.getLastName());
		pairs.put("username", user.getUsername());
		pairs.put("branch_name", user.getBranchName());
		pairs.put("max_cash_limit", MapperUtils.formatDouble(user.getMaxCashLimit()));
		pairs.put("isblacklisted", MapperUtils.formatBoolean1_0(user.getIsBlacklisted()));

		// A missing date of birth is sent as an explicit null key. Otherwise it is written as
		// yyyy-MM-dd HH:mm:ss in GMT, the same pattern and zone that getEntity parses with, so a
		// round trip keeps the instant to the second.
		if (user.getDateOfBirth() == null) {
			pairs.put("date_of_birth", null);
		} else {
			// A new formatter is built per call, so the GMT setting stays local to this call.
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			pairs.put("date_of_birth", sdf.format(user.getDateOfBirth()));

		}
		// This is the server PIN field, which getEntity fills with the same encoded hash as the
		// local PIN.
		pairs.put("pin", user.getServerPin());
		pairs.put("token", user.getToken());

		// regions travels as a single string in both directions.
		pairs.put("regions", user.getRegions());

		return pairs;
	}

	@Override
	public CasUser getEntity(Map<String, String> pairs)
			throws TechnicalException {
		CasUser user = new CasUser();
		SLog.i("In getEntity() of CasUserMapper");

		user.setServerId(pairs.get("user_id"));
		user.setFirstName(pairs.get("first_name"));
		user.setLastName(pairs.get("last_name"));
		user.setBranchName(pairs.get("branch_name"));
		user.setUsername(pairs.get("username"));
		user.setIsBlacklisted(MapperUtils.parseBoolean(pairs.get("isblacklisted")));
		user.setRegions(pairs.get("regions"));
		user.setMaxCashLimit(MapperUtils.parseDouble(pairs.get("max_cash_limit")));

		// A missing date_of_birth leaves the date null; text that does not match the pattern
		// raises ParseException, which is rethrown as TechnicalException.
		String tmp = pairs.get("date_of_birth");
		Date dateOfBirth = null;
		if (tmp == null) {
			dateOfBirth = null;
		} else {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				dateOfBirth = sdf.parse(tmp);
			} catch (ParseException e) {
				throw new TechnicalException(e);
			}
		}
		user.setDateOfBirth(dateOfBirth);

		tmp = pairs.get("PIN");

		// the PIN is stored only as a URL-safe Base64 SHA-1 hash
		if (tmp != null) {
			// getBytes uses the platform default charset, and the local PIN and the server PIN
			// both receive the same encoded value.
			user.setPin(EncryptionManager.base64UrlEncode(EncryptionManager.sha1(tmp.getBytes())));
			user.setServerPin((EncryptionManager.base64UrlEncode(EncryptionManager.sha1(tmp
					.getBytes()))));
		} else {
			// Both PIN fields are set to null explicitly when the map carries no PIN.
			user.setPin(null);
			user.setServerPin(null);

		}
		user.setToken(pairs.get("token"));
		// Admin status is never taken from the map: every user built here is marked as a
		// non-admin.
		user.setIsAdmin(false);
		SLog.i("About to return from usermapper");

		return user;
	}

}
