/*
 * Carries the parameters of one synchronization run: server addresses, timeout and retry count,
 * device identity, the users, the entity or table to sync, a request type with an int argument and
 * a free object, server-side values such as NUT and times, and a LastTransactionMap. It is the
 * request type taken by the CustomSyncWorker hooks and by SyncServiceAction.onExecute. It does no
 * validation. Apart from reqType, reqArg and user, each field starts null or zero until its setter
 * is called.
 */
package com.zaldedor.cas.synchronization;

import com.zaldedor.cas.orm.entity.SyncEntity;
import com.zaldedor.cas.orm.entity.core.CasUser;

import java.util.Date;

public class SyncRequest {
    private String primaryIp;
    private String secondaryIp;
    private String deviceSerialNumber;
    /**
     * Boxed, so null means no timeout was set, unlike the int fields, which default to 0.
     */
    private Integer connectionTimeout;
    private Date lastSynced;
    private Integer tableId;
    private String deviceId;
    private CasUser user;
    /**
     * Kept apart from user; each is set on its own and neither takes its value from the other.
     */
    private CasUser onlyCurrentUserSync;
    private SyncEntity entity;
    private int reqType;
    private int reqArg;
    private Object reqObj;

    /**
     * These are nullable Booleans; unboxing an unset value from the getter into boolean throws
     * NullPointerException.
     */
    private Boolean syncOnlinePrimary;
    private Boolean syncUseSecondary;

    /**
     * Starts at 0 when never set.
     */
    private int syncConnectionRetries;

    // Server Services part
    private String NUT;
    /**
     * These server-side values stay null until they are set.
     */
    private Date transactionTime;
    private Date serverStartSynchronizationTime;

    /**
     * The getter returns this same map, not a copy, so changes made through it are seen by every
     * holder of the request.
     */
    private LastTransactionMap lastTransactionMap;

    /**
     * Main constructor; the two shorter ones delegate here, so reqType, reqArg and user are the
     * only fields set on creation.
     */
    public SyncRequest(CasUser aUser, int reqType, int reqArg) {
        super();
        this.reqType = reqType;
        this.reqArg = reqArg;
        this.user = aUser;
    }

    /**
     * reqArg defaults to 0.
     */
    public SyncRequest(CasUser aUser, int reqType) {
        this(aUser, reqType, 0);
    }

    /**
     * No user is given, so user stays null and reqArg is 0.
     */
    public SyncRequest(int reqType) {
        this(null, reqType);
    }

    public int getReqType() {
        return reqType;
    }

    public void setReqType(int reqType) {
        this.reqType = reqType;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public String getPrimaryIp() {
        return primaryIp;
    }

    public void setPrimaryIp(String primaryIp) {
        this.primaryIp = primaryIp;
    }

    public String getSecondaryIp() {
        return secondaryIp;
    }

    public void setSecondaryIp(String secondaryIp) {
        this.secondaryIp = secondaryIp;
    }

    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public Date getLastSynced() {
        return lastSynced;
    }

    public void setLastSynced(Date lastSynced) {
        this.lastSynced = lastSynced;
    }

    public Integer getTableId() {
        return tableId;
    }

    public void setTableId(Integer tableId) {
        this.tableId = tableId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public SyncEntity getEntity() {
        return entity;
    }

    public void setEntity(SyncEntity aEntity) {
        this.entity = aEntity;
    }

    public CasUser getUser() {
        return user;
    }

    public void setUser(CasUser aUser) {
        this.user = aUser;
    }

    public CasUser getOnlyCurrentUserSync() {
        return onlyCurrentUserSync;
    }

    public void setOnlyCurrentUserSync(CasUser onlyCurrentUserSync) {
        this.onlyCurrentUserSync = onlyCurrentUserSync;
    }

    public Object getReqObj() {
        return reqObj;
    }

    public void setReqObj(Object reqObj) {
        this.reqObj = reqObj;
    }

    public int getReqArg() {
        return reqArg;
    }

    public void setReqArg(int reqArg) {
        this.reqArg = reqArg;
    }

    public Boolean getSyncOnlinePrimary() {
        return syncOnlinePrimary;
    }

    public void setSyncOnlinePrimary(Boolean syncOnlinePrimary) {
        this.syncOnlinePrimary = syncOnlinePrimary;
    }

    public Boolean getSyncUseSecondary() {
        return syncUseSecondary;
    }

    public void setSyncUseSecondary(Boolean syncUseSecondary) {
        this.syncUseSecondary = syncUseSecondary;
    }

    public String getNUT() {
        return NUT;
    }

    public void setNUT(String nUT) {
        this.NUT = nUT;
    }

    public Date getTransactionTime() {
        return transactionTime;
    }

    public void setTransactionTime(Date transactionTime) {
        this.transactionTime = transactionTime;
    }

    public Date getServerStartSynchronizationTime() {
        return serverStartSynchronizationTime;
    }

    public void setServerStartSynchronizationTime(
            Date serverStartSynchronizationTime) {
        this.serverStartSynchronizationTime = serverStartSynchronizationTime;
    }

    public int getSyncConnectionRetries() {
        return syncConnectionRetries;
    }

    public void setSyncConnectionRetries(int syncConnectionRetries) {
        this.syncConnectionRetries = syncConnectionRetries;
    }

    public LastTransactionMap getLastTransactionMap() {
        return lastTransactionMap;
    }

    public void setLastTransactionMap(LastTransactionMap lastTransactionMap) {
        this.lastTransactionMap = lastTransactionMap;
    }

}
