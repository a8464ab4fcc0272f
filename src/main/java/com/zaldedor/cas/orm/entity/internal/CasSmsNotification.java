/*
 * The ORMLite mapping of cas_smsnotification. The field from maps to the column sender, so queries
 * must name sender, not from.
 */
package com.zaldedor.cas.orm.entity.internal;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * An SMS from the server, kept until it has been handled.
 */
@DatabaseTable(tableName = "cas_smsnotification")
public class CasSmsNotification extends InternalEntity {

    @DatabaseField(columnName = "sender")
    private String from;

    @DatabaseField(columnName = "content")
    private String content;

    @DatabaseField(columnName = "received")
    private Date received;

    public CasSmsNotification() {
    }

    /**
     * Sets all three stored fields. The no-argument constructor is the one ORMLite uses when it
     * reads rows back.
     */
    public CasSmsNotification(String from, String content, Date received) {
        this.from = from;
        this.content = content;
        this.received = received;
    }

    public String getFrom() {
        return from;
    }

    public String getContent() {
        return content;
    }
}
