/*
 * Maps a server user record into a cas_user row. It copies names, credentials and region data,
 * parses the blacklist flag, birth date and cash limit, stores a hash of the PIN instead of the
 * PIN itself, and forces isadmin to false.
 */
package com.zaldedor.cas.synchronization.mapping;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.synchronization.MapperUtils;
import com.zaldedor.cas.utils.EncryptionManager;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class CasUserSTDMapper extends AbstractServerToDeviceMapper {
    public CasUserSTDMapper(final SQLiteDatabase aDb) {
        super(aDb);
    }

    @Override
    public void mapServerToDevice(final Map<String, Object> to, final Map<String, String> from)
            throws TechnicalException {
        SLog.i("In mapServerToDevice() of CasUserSTDMapper");
        // The server's user_id field, not an id field, becomes serverid.
        to.put("serverid", from.get("user_id"));
        to.put("firstname", from.get("first_name"));
        to.put("lastname", from.get("last_name"));
        to.put("branch_name", from.get("branch_name"));
        to.put("username", from.get("username"));
        to.put("isblacklisted", MapperUtils.parseBoolean(from.get("isblacklisted")));
        to.put("date_of_birth", MapperUtils.parseDate(from.get("date_of_birth")));
        to.put("max_cash_limit", MapperUtils.parseDouble(from.get("max_cash_limit")));

        // The raw PIN never goes into the map: when present, its bytes are hashed with
        // EncryptionManager.sha1 and the result passed through base64UrlEncode; when absent,
        // server_pin is put as null rather than left out.
        String pin = from.get("PIN");
        if (pin != null) {
            to.put("server_pin", EncryptionManager.base64UrlEncode(EncryptionManager.sha1(pin.getBytes())));
        } else {
            to.put("server_pin", null);
        }

        to.put("token", from.get("token"));
        to.put("isadmin", false); // Users synced to the device are never admins
        to.put("regions", from.get("regions"));
    }

    @Override public String getTableName() {
        return "cas_user";
    }

    @Override public Boolean allowGET() {
        return true;
    }

    @Override public Boolean allowPUT() {
        return true;
    }

    @Override public Boolean allowPOST() {
        return true;
    }
}
