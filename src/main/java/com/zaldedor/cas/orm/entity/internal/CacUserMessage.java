/*
 * Stores a text message addressed to one user in the cac_usermessage table, optionally linked to a
 * system message through a foreign id column. Rows are built either empty, for ORMLite, or through
 * the three-argument constructor, which sets user and text; systemMessage must be set through its
 * own setter.
 */
package com.zaldedor.cas.orm.entity.internal;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.core.CacSystemMessage;
import com.zaldedor.cas.orm.entity.core.CasUser;

@DatabaseTable(tableName = "cac_usermessage")
public class CacUserMessage extends  InternalEntity {

    /**
     * Exposed as a constant so query code can refer to the user column by name instead of
     * repeating the literal.
     */
    public static final String COLUMN_USER = "user_id";

    @DatabaseField(foreign = true, columnName = COLUMN_USER)
    private CasUser user;

    @DatabaseField(columnName = "message")
    private String message;

    @DatabaseField(foreign = true, columnName = "systemMessage_id")
    private CacSystemMessage systemMessage;

    public CacUserMessage() {
    }

    public CacUserMessage(CasUser user, String message, Boolean isRead) {
        this.user=user;
        this.message=message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public CasUser getUser() {
        return user;
    }

    public void setUser(CasUser user) {
        this.user = user;
    }

    public CacSystemMessage getSystemMessage() {
        return systemMessage;
    }

    public void setSystemMessage(CacSystemMessage systemMessage) {
        this.systemMessage = systemMessage;
    }
}
