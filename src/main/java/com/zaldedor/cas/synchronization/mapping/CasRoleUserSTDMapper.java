/*
 * Maps a server user-to-role link into cas_role_user, translating both ends of the link through
 * getIdForServerId.
 */
package com.zaldedor.cas.synchronization.mapping;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.synchronization.MapperUtils;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class CasRoleUserSTDMapper extends AbstractServerToDeviceMapper {

    public CasRoleUserSTDMapper(final SQLiteDatabase aDb) {
        super(aDb);
    }

    @Override public void mapServerToDevice(final Map<String, Object> to,
            final Map<String, String> from) throws TechnicalException {
        to.put("serverid", from.get("id"));
        to.put("user_id", getIdForServerId("cas_user", from.get("user_id")));
        // The server calls the role reference group_id; it is resolved against cas_role, not a
        // group table.
        to.put("group_id", getIdForServerId("cas_role", from.get("group_id")));
        to.put("deleted_at", MapperUtils.parseDate(from.get("deleted_at")));
    }

    @Override public String getTableName() {
        return "cas_role_user";
    }

    /**
     * Only GET returns true; POST and PUT return false.
     */
    @Override public Boolean allowGET() {
        return true;
    }

    @Override public Boolean allowPOST() {
        return false;
    }

    @Override public Boolean allowPUT() {
        return false;
    }
}
