/*
 * Converts one server party record, given as a map of strings, into the column map for the local
 * cac_party table. Plain fields are copied, dates go through MapperUtils.parseDate, and the
 * location, address and picture references are resolved with getIdForServerId against
 * cac_location, cac_address and cas_binary.
 */
package com.zaldedor.cas.synchronization.mapping;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class CacPartySTDMapper extends AbstractServerToDeviceMapper {

    public CacPartySTDMapper(final SQLiteDatabase aDb) {
        super(aDb);
    }

    @Override
    public void mapServerToDevice(final Map<String, Object> to, final Map<String, String> from)
            throws TechnicalException {
        // The server record's id is kept in the serverid column rather than in a local id column.
        to.put("serverid", from.get("id"));
        to.put("business_id", from.get("business_id"));
        to.put("first_name", from.get("first_name"));
        to.put("last_name", from.get("last_name"));
        to.put("middle_name", from.get("middle_name"));
        to.put("date_of_birth", MapperUtils.parseDate(from.get("date_of_birth")));
        to.put("place_of_birth", from.get("place_of_birth"));
        to.put("auth", from.get("auth"));
        to.put("location_id", getIdForServerId("cac_location", from.get("location_id")));
        to.put("address_id", getIdForServerId("cac_address", from.get("address_id")));
        // culture_id is copied as the raw server value, unlike the other reference columns, which
        // go through getIdForServerId.
        to.put("culture_id", from.get("culture_id"));
        to.put("picture_id", getIdForServerId("cas_binary", from.get("picture_id")));
        to.put("deleted_at", MapperUtils.parseDate(from.get("deleted_at")));

    }

    @Override
    public String getTableName() {
        return "cac_party";
    }

    /**
     * GET and PUT are allowed but POST is not; all three flags are constants.
     */
    @Override
    public Boolean allowGET() {
        return true;
    }

    @Override
    public Boolean allowPOST() {
        return false;
    }

    @Override
    public Boolean allowPUT() {
        return true;
    }
}
