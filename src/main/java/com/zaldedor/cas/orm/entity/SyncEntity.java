/*
 * Base entity for synchronised records, adding columns for sync type, transaction status, batch,
 * transaction id, send count, update time and updating user on top of the server-id columns. Type,
 * status and updater are ORMLite foreign fields, so each row stores only the referenced object's
 * id, and a loaded entity holds objects with just that id filled in. The column-name constants let
 * queries refer to these columns without repeating the strings.
 */
package com.zaldedor.cas.orm.entity;

import com.j256.ormlite.field.DatabaseField;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

public class SyncEntity extends ServerEntity {
    
    public static final String COLUMN_NAME_SYNC_TYPE = "synctype_id";
    
    public static final String COLUMN_NAME_TRANSACTION_STATUS = "transactionstatus_id";
    
    public static final String COLUMN_NAME_BATCH = "batch_id";
    
    public static final String COLUMN_NAME_USER = "user_id";
    
    /**
     * The default value applies at the column level for the foreign id; the constructors below do
     * not set it in Java.
     */
    @DatabaseField(foreign=true, columnName=COLUMN_NAME_SYNC_TYPE, defaultValue = "5")
    protected CasSyncType type;
    
    @DatabaseField(foreign=true, columnName=COLUMN_NAME_TRANSACTION_STATUS, defaultValue = "2")
    protected CasTransactionStatus status;
    
    @DatabaseField(columnName=COLUMN_NAME_BATCH)
    protected Integer batchId;
    
    @DatabaseField(columnName="transactionid")
    protected String transactionId;
    
    /**
     * The Java field itself starts null; "0" is only the column default.
     */
    @DatabaseField(columnName="sentnumber", defaultValue = "0")
    protected Integer sentNumber;
    
    @DatabaseField(columnName="updated")
    protected Date updated;
    
    @DatabaseField(foreign=true, columnName=COLUMN_NAME_USER)
    protected CasUser updater;
    
    /**
     * This constructor calls the implicit no-arg super constructor, so id and serverId stay null
     * until set separately.
     */
    public SyncEntity(CasSyncType type,
                      CasTransactionStatus status,
                      Date updated,
                      CasUser updater) {
        
        this.type = type;
        this.status = status;
        this.updated = updated;
        this.updater = updater;
    }


    /**
     * Goes through ServerEntity(Integer), so serverId also becomes the id's text.
     */
    public SyncEntity(Integer id) {
        super(id);
    }


    public SyncEntity() {

    }


    /**
     * @return the type
     */
    public CasSyncType getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(CasSyncType type) {
        this.type = type;
    }

    /**
     * @return the status
     */
    public CasTransactionStatus getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(CasTransactionStatus status) {
        this.status = status;
    }

    /**
     * @return the updated
     */
    public Date getUpdated() {
        return updated;
    }

    /**
     * @param updated the updated to set
     */
    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    /**
     * @return the updater
     */
    public CasUser getUpdater() {
        return updater;
    }

    /**
     * @param updater the updater to set
     */
    public void setUpdater(CasUser updater) {
        this.updater = updater;
    }
    
    
    public Integer getSentNumber() {
        return sentNumber;
    }

    public void setSentNumber(Integer sentNumber) {
        this.sentNumber = sentNumber;
    }

    public Integer getBatchId() {
        return batchId;
    }

    public void setBatchId(Integer batchId) {
        this.batchId = batchId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
    
    
}
