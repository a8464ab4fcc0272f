/*
 * Has the same join-row shape as the plain message mapping, but points at a system message
 * instead. Each row pairs one recipient user with one system message and carries that recipient's
 * read state. ORMLite stores the foreign fields as ids of the referenced rows.
 */
package com.zaldedor.cas.orm.entity.internal;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.core.CacSystemMessage;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.core.CoreEntity;
import com.zaldedor.cas.orm.entity.versioned.VBaseIfc;

/**
 * Internal mapping of relation between SystemMessages and recipient users (maps CoreEntity id's).
 *
 * @internal
 */
@DatabaseTable(tableName = "cac_internal_systemmessage_to_user")
public class CacInternalSystemMessageToUser extends CoreEntity implements VBaseIfc
{
    @DatabaseField(foreign = true, columnName = "cas_user_id")
    protected CasUser user;
    /**
     * Uses the same column name, message_id, as the other mapping, but here the id refers to a
     * system message row.
     */
    @DatabaseField(foreign = true, columnName = "message_id")
    protected CacSystemMessage message;
    @DatabaseField(columnName = "is_read")
    protected Boolean isRead;

    // -------------------
    // G/S
    // -------------------

    public CasUser getUser() {
        return user;
    }

    public void setUser(CasUser user) {
        this.user = user;
    }

    public CacSystemMessage getMessage() {
        return message;
    }

    public void setMessage(CacSystemMessage message) {
        this.message = message;
    }

    public Boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }

}
