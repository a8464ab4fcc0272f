/*
 * Converts a Provision into the pairs sent to the server, and the server's reply back into a new
 * Provision. Outgoing, the pin is stringified and both device public keys are base64url-encoded
 * from their bytes. Incoming, only server_public_key is decoded to a String. All three flags
 * return true.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.virtual.Provision;
import com.zaldedor.cas.utils.EncryptionManager;

import java.util.HashMap;
import java.util.Map;

public class ProvisionMapper extends MapperImpl<Provision> {

	private EncryptionManager encManager;

	public ProvisionMapper(DatabaseHelper helper) {
		super(helper);
		encManager = new EncryptionManager(helper);
	}

	@Override
	public Map<String, String> getPairs(Provision provision, Integer casSyncType) throws TechnicalException {
		Map<String, String> map = new HashMap<String, String>();
		// The pin and both key strings must be non-null, otherwise toString or getBytes throws
		// NullPointerException.
		map.put("pin", provision.getPin().toString());
		map.put("public_key_openssl", EncryptionManager.base64UrlEncode(provision.getDevicePublicKeySsl().getBytes()));
		map.put("public_key_openssh", EncryptionManager.base64UrlEncode(provision.getDevicePublicKeySsh().getBytes()));
		return map;
	}

	@Override
	public Provision getEntity(Map<String, String> pairs) throws TechnicalException {
		Provision prov = new Provision();
		// Both the getBytes calls in getPairs and this String constructor use the platform default
		// charset.
		String serverPublickKey = new String(EncryptionManager.base64UrlDecode(pairs.get("server_public_key")));
		prov.setServerPublicKey(serverPublickKey);
		return prov;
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

}
