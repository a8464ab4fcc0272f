/*
 * Links one recipient user to one message as a single row of a join table, and keeps that
 * recipient's read flag on the row. ORMLite stores the two foreign fields as the id columns of the
 * referenced rows. The getters and setters only move field values, so any rule about the relation
 * must be kept by the code that saves these rows.
 */
package com.zaldedor.cas.orm.entity.internal;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.core.CoreEntity;
import com.zaldedor.cas.orm.entity.versioned.CacMessage;
import com.zaldedor.cas.orm.entity.versioned.VBaseIfc;

/**
 * Internal mapping of relation between messages and recipient users (maps CoreEntity id's).
 *
 * @internal
 */
@DatabaseTable(tableName = "cac_internal_message_to_user")
public class CacInternalMessageToUser extends CoreEntity implements VBaseIfc
{
    @DatabaseField(foreign = true, columnName = "cas_user_id")
    protected CasUser user;
    @DatabaseField(foreign = true, columnName = "message_id")
    protected CacMessage message;
    /**
     * This is a boxed Boolean, so it can be null, meaning the flag was never set, which is
     * different from false.
     */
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

    public CacMessage getMessage() {
        return message;
    }

    public void setMessage(CacMessage message) {
        this.message = message;
    }

    public Boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }

}
