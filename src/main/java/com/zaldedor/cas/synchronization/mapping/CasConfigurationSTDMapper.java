/*
 * Maps one server configuration entry into a cas_configuration row, using the configuration key as
 * both serverid and key and stamping each row with the current server time.
 */
package com.zaldedor.cas.synchronization.mapping;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.utils.date.SmopaDate;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class CasConfigurationSTDMapper extends AbstractServerToDeviceMapper {

    public CasConfigurationSTDMapper(final SQLiteDatabase aDb) {
        super(aDb);
    }

    @Override
    public void mapServerToDevice(final Map<String, Object> to, final Map<String, String> from)
            throws TechnicalException {
        to.put("serverid", from.get("config_key"));
        to.put("key", from.get("config_key"));
        to.put("value", from.get("config_value"));
        // serverCurrentTimeMillis is divided by 1000 with integer division, so 12345678 ms becomes
        // the string "12345" in whole seconds.
        to.put("updated_at", Long.toString(SmopaDate.serverCurrentTimeMillis() / 1000));
        to.put("user_id", "1");
    }

    @Override
    public String getTableName() {
        return "cas_configuration";
    }

    /**
     * Only GET is allowed; PUT and POST return false.
     */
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
