/*
 * Maps a server system-message record onto cac_systemmessage, copying the id and message text and
 * parsing the send time.
 */
package com.zaldedor.cas.synchronization.mapping;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class CacSystemMessageSTDMapper extends AbstractServerToDeviceMapper {

    public CacSystemMessageSTDMapper(final SQLiteDatabase aDb) {
        super(aDb);
    }

    @Override
    public void mapServerToDevice(final Map<String, Object> to, final Map<String, String> from)
            throws TechnicalException {
        to.put("serverid", from.get("id"));
        to.put("message", from.get("message"));
        // The server field sent_at lands in the device column sent, so the two sides use different
        // names for the same value.
        to.put("sent", MapperUtils.parseDate(from.get("sent_at")));
    }

    @Override
    public String getTableName() {
        return "cac_systemmessage";
    }

    /**
     * GET, POST and PUT all return true.
     */
    @Override
    public Boolean allowGET() {
        return true;
    }

    @Override
    public Boolean allowPOST() {
        return true;
    }

    @Override
    public Boolean allowPUT() {
        return true;
    }
}
