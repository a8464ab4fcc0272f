/*
 * Contract for DAOs whose rows are synchronized with a server. Local changes come through
 * ClientDaoIfc, server changes arrive through mergeServer and deleteServer, and the remaining
 * calls handle versions on their way to the server.
 */
package com.zaldedor.cas.orm.dao;

import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.entity.core.CasBatch;
import com.zaldedor.cas.orm.entity.core.CasUser;

import java.util.List;

/**
 * B is the stored entity and V the version that sync handles. getBaseEntity maps a version back to
 * its entity, and CoreDaoIfc uses one type for both.
 */
public interface SyncDaoIfc<B, V> extends ClientDaoIfc<B> {

    public void mergeServer(B entity) throws TechnicalException;

    public void deleteServer(B entity) throws TechnicalException;

    public List<V> getToBeSynchronized(CasUser userToSync) throws TechnicalException;

    public void transactionStarted(V casEntityVersion) throws TechnicalException;

    /**
     * Retrieve the current status of the transaction
     *
     * @param casEntityVersion
     * @throws TechnicalException
     */
    public int getTransactionStatusID(V casEntityVersion) throws TechnicalException;

    public void sent(V casEntityVersion) throws TechnicalException;

    /**
     * sent version to be synced in the batch
     *
     * @param casEntityVersion
     * @param casBatch
     * @throws TechnicalException
     */
    public void sent(V casEntityVersion, CasBatch casBatch) throws TechnicalException;

    public B getBaseEntity(V version) throws TechnicalException;

    public List<V> getSent() throws TechnicalException;

    public void resend(V version) throws TechnicalException;

    public void duplicate(V version) throws TechnicalException;

    public V queryForServerId(String serverId) throws TechnicalException;

    public void processed(V version) throws TechnicalException;

    public void setTransactionId(V version, int syncTableId) throws TechnicalException;
}
