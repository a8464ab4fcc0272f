/*
 * Turns a server phone-number record into the column map for cac_phonenumber, resolving its party
 * and country references with getIdForServerId, parsing isDefault as a boolean and deleted_at as a
 * date.
 */
package com.zaldedor.cas.synchronization.mapping;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class CacPhonenumberSTDMapper extends AbstractServerToDeviceMapper {
    public CacPhonenumberSTDMapper(final SQLiteDatabase aDb) {
        super(aDb);
    }

    @Override
    public void mapServerToDevice(final Map<String, Object> to, final Map<String, String> from)
            throws TechnicalException {
        to.put("serverid", from.get("id"));
        // party_id is resolved against cac_party, so the column holds what getIdForServerId
        // returns for that table rather than the server's party id.
        to.put("party_id", getIdForServerId("cac_party", from.get("party_id")));
        to.put("number", from.get("number"));
        to.put("isDefault", MapperUtils.parseBoolean(from.get("isDefault")));
        to.put("category", from.get("category"));
        to.put("deleted_at", MapperUtils.parseDate(from.get("deleted_at")));
        to.put("country_id ", getIdForServerId("cac_country",from.get("country_id")));
    }

    @Override
    public String getTableName() {
        return "cac_phonenumber";
    }

    /**
     * All three operations are enabled for phone numbers.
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
