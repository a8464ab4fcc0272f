/*
 * Maps cac_messageversion, where each row records one version of a message. It has the data
 * columns of cac_message other than is_read, plus parent_id linking back to the base CacMessage.
 * Construction with sync type, transaction status, timestamp, user and base entity goes through
 * VersionedEntity, and CacMessageConverter calls copyVersionData on the new object.
 * getBaseVersion/setBaseVersion and getParent/setParent read and write one shared parent field.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

@SuppressWarnings("serial")
@DatabaseTable(tableName = "cac_messageversion")
public class CacMessageVersion extends VersionedEntity<CacMessage> {
    @DatabaseField(columnName = "message_text")
    protected String messageText;
    /**
     * This is a foreign column: only the party id goes into party_id. Loaded versions hold a
     * CacParty carrying just that id.
     */
    @DatabaseField(foreign = true, columnName = "party_id")
    protected CacParty party;
    @DatabaseField(columnName = "message_subject")
    protected String messageSubject;
    @DatabaseField(columnName = "message_type")
    protected String messageType;
    /**
     * The user link is stored in cac_message_user_id here, while CacMessage uses user_id. A query
     * or migration touching both tables must use each table's own column name.
     */
    @DatabaseField(foreign = true, columnName = "cac_message_user_id")
    protected CasUser user;
    @DatabaseField(columnName = "sender_fname")
    protected String senderFname;
    /**
     * The field aStatus is the foreign key to CasStatus in status_id, the same column name as in
     * cac_message.
     */
    @DatabaseField(foreign = true, columnName = "status_id")
    protected CasStatus aStatus;
    @DatabaseField(columnName = "sent_at")
    protected Date sentAt;
    @DatabaseField(columnName = "deleted_at")
    protected Date deletedAt;
    /** reference to base version entity */
    @DatabaseField(foreign = true, columnName = "parent_id")
    protected CacMessage parent;

    /**
     * ORMLite needs this no-argument constructor to build objects from rows.
     */
    public CacMessageVersion() {
        super();
    }

    /**
     * Called from CacMessageConverter, which lists the base entity first; here it comes last.
     */
    public CacMessageVersion(CasSyncType syncType, CasTransactionStatus status, Date updated, CasUser updater, CacMessage baseEntity) {
        super(syncType, status, updated, updater, baseEntity);
    }

    @Override
    public void copyVersionData() {
    }

    @Override
    public CacMessage getBaseVersion() {
        return this.parent;
    }

    @Override
    public void setBaseVersion(CacMessage baseVersion) {
        // Shares the parent field with setParent, so whichever runs last decides parent_id.
        this.parent = baseVersion;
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

    public CacMessage getParent() {
        return parent;
    }

    public void setParent(CacMessage aParent) {
        parent = aParent;
    }
}
