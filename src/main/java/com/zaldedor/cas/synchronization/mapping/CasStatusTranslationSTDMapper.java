/*
 * Maps one language's translation of a status into cas_status_translation and links it to its
 * cas_status row.
 */
package com.zaldedor.cas.synchronization.mapping;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class CasStatusTranslationSTDMapper extends AbstractServerToDeviceMapper {

    public CasStatusTranslationSTDMapper(final SQLiteDatabase aDb) {
        super(aDb);
    }

    @Override
    public void mapServerToDevice(final Map<String, Object> to, final Map<String, String> from)
            throws TechnicalException {
        // from.get("id") is the status's own id, shared by all its translations, so
        // MapperUtils.getIdFrom combines it with lang to give each language its own serverid.
        to.put("serverid", MapperUtils.getIdFrom(from.get("id"), from.get("lang")));
        // The same id, resolved against cas_status, supplies the link to the parent status.
        to.put("cas_status_id", getIdForServerId("cas_status", from.get("id")));
        to.put("name", from.get("name"));
        to.put("description", from.get("description"));
        to.put("lang", from.get("lang"));
    }

    @Override
    public String getTableName() {
        return "cas_status_translation";
    }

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
        return false;
    }
}
