/*
 * Maps one row of the cac_message table through ORMLite. A row holds message text, subject and
 * type, a sender first-name string, sent and deleted timestamps and a read flag. It also holds
 * foreign links to a party, a user and a status. Every accessor reads or assigns a single field,
 * so persistence and any rules on these values belong to the code that saves the entity.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;
import com.zaldedor.cas.orm.entity.core.CasUser;

import java.util.Date;

@DatabaseTable(tableName = "cac_message")
public class CacMessage extends ServerEntity implements VBaseIfc {

    @DatabaseField(columnName = "message_text")
    protected String messageText;

    /**
     * This is a foreign column: only the CacParty id is written to party_id. A loaded message
     * carries a CacParty with just that id until it is refreshed.
     */
    @DatabaseField(columnName = "party_id", foreign = true)
    protected CacParty party;

    @DatabaseField(columnName = "message_subject")
    protected String messageSubject;

    @DatabaseField(columnName = "message_type")
    protected String messageType;

    /**
     * Also foreign: user_id holds the CasUser id. CacMessageVersion stores the same link under
     * cac_message_user_id, so queries across both tables need different column names.
     */
    @DatabaseField(columnName = "user_id", foreign = true)
    protected CasUser user;

    @DatabaseField(columnName = "sender_fname")
    protected String senderFname;

    /**
     * The field is named aStatus and maps to status_id, a foreign key to CasStatus.
     */
    @DatabaseField(columnName = "status_id", foreign = true)
    protected CasStatus aStatus;

    @DatabaseField(columnName = "sent_at")
    protected Date sentAt;

    /**
     * This is a boxed Boolean, so null can be stored. Unboxing a null from getIsRead throws
     * NullPointerException.
     */
    @DatabaseField(columnName = "is_read")
    protected Boolean isRead;

    @DatabaseField(columnName = "deleted_at")
    protected Date deletedAt;

    public CacMessage() {
        super();
    }

    public String getMessageText() {
        return this.messageText;
    }

    public void setMessageText(String aMessageText) {
        this.messageText = aMessageText;
    }

    public CacParty getParty() {
        return this.party;
    }

    public void setParty(CacParty aParty) {
        this.party = aParty;
    }

    public String getMessageSubject() {
        return this.messageSubject;
    }

    public void setMessageSubject(String aMessageSubject) {
        this.messageSubject = aMessageSubject;
    }

    public String getMessageType() {
        return this.messageType;
    }

    public void setMessageType(String aMessageType) {
        this.messageType = aMessageType;
    }

    public CasUser getUser() {
        return this.user;
    }

    public void setUser(CasUser aUser) {
        this.user = aUser;
    }

    public String getSenderFname() {
        return this.senderFname;
    }

    public void setSenderFname(String aSenderFname) {
        this.senderFname = aSenderFname;
    }

    public CasStatus getAStatus() {
        return this.aStatus;
    }

    public void setAStatus(CasStatus aAStatus) {
        this.aStatus = aAStatus;
    }

    public Date getSentAt() {
        return this.sentAt;
    }

    public void setSentAt(Date aSentAt) {
        this.sentAt = aSentAt;
    }

    public Date getDeletedAt() {
        return this.deletedAt;
    }

    public void setDeletedAt(Date aDeletedAt) {
        this.deletedAt = aDeletedAt;
    }

    public Boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }
}
