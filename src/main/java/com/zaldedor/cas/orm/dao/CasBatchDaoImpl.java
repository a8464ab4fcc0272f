/*
 * Stores upload batches and moves the entities they carried to their next status once each batch
 * has a result. A batch row is created through the core DAO and then given one UUID that serves as
 * its server id, its transaction id and the basis of its file name. updateBatchEntities reads
 * batch statuses from cas_batch and rewrites, in the given table, the rows still marked as sent in
 * a batch.
 */
package com.zaldedor.cas.orm.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.entity.core.CasBatch;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;
import com.zaldedor.cas.orm.entity.internal.SyncTableId;
import com.zaldedor.cas.synchronization.service.DatabaseTriggerIfc;
import com.zaldedor.cas.utils.TransactionUtils;

import java.io.Serializable;
import java.sql.SQLException;

public class CasBatchDaoImpl extends CoreDaoImpl<CasBatch> implements CasBatchDaoIfc, Serializable
{

	private static final long serialVersionUID = -1070506858100780231L;

	public CasBatchDaoImpl(ConnectionSource connectionSource, Class<CasBatch> dataClass, DatabaseTriggerIfc trigger) throws SQLException
	{
		super(connectionSource, CasBatch.class, trigger, SyncTableId.CAS_BATCH);
	}

	/**
	 * Each UPDATE touches only rows still at SENT_BATCH and moves them according to the status of
	 * their batch: a processing error sends them back to SENT, SUCCESS makes them SUCCESS, and
	 * TO_BE_SYNCED makes them TO_BE_SYNCED. Rows whose batch has any other status stay as they
	 * are.
	 */
	@Override
	public void updateBatchEntities(String tableName) throws TechnicalException
	{
		// Transaction status ids
		String sent = String.valueOf(CasTransactionStatus.SENT);
		String sentBatch = String.valueOf(CasTransactionStatus.SENT_BATCH);
		String batchProcessingError = String.valueOf(CasTransactionStatus.BATCH_PROCESSING_ERROR);
		String toBeSynced = String.valueOf(CasTransactionStatus.TO_BE_SYNCED);
		String success = String.valueOf(CasTransactionStatus.SUCCESS);

		// Entities of failed batches go back to "sent"
		StringBuffer updError = new StringBuffer();
		updError.append(" UPDATE " + tableName);
		updError.append(" SET transactionstatus_id = " + sent);
		updError.append(" WHERE transactionstatus_id = " + sentBatch);
		updError.append(" AND batch_id IN( ");
		updError.append(" \tSELECT b.id FROM " + "cas_batch b WHERE transactionstatus_id = " + batchProcessingError);
		updError.append(")");

		// Entities of successful batches become successful
		StringBuffer updOk = new StringBuffer();
		updOk.append(" UPDATE " + tableName);
		updOk.append(" SET transactionstatus_id = " + success);
		updOk.append(" WHERE transactionstatus_id = " + sentBatch);
		updOk.append(" AND batch_id IN( ");
		updOk.append(" \tSELECT b.id FROM " + "cas_batch b WHERE transactionstatus_id = " + success);
		updOk.append(")");

		// Entities of batches to be resent are synced again
		StringBuffer updResend = new StringBuffer();
		updResend.append(" UPDATE " + tableName);
		updResend.append(" SET transactionstatus_id = " + toBeSynced);
		updResend.append(" WHERE transactionstatus_id = " + sentBatch);
		updResend.append(" AND batch_id IN( ");
		updResend.append(" \tSELECT b.id FROM " + "cas_batch b WHERE transactionstatus_id = " + toBeSynced);
		updResend.append(")");

		// The statements run in this order and stop at the first SQLException, which comes back as
		// a TechnicalException, so the later statements then do not run.
		try
		{
			syncDao.updateRaw(updError.toString());
			syncDao.updateRaw(updOk.toString());
			syncDao.updateRaw(updResend.toString());
		}
		catch (SQLException e)
		{
			throw new TechnicalException(e);
		}
	}
	
	/**
	 * super.create has already inserted the row, given it an id and a sent number of 0, and
	 * signalled the trigger. The UUID built from device id, table id, row id and sent number then
	 * replaces the server id set there, and a second update stores it.
	 */
	@Override
	public void create(CasBatch entity, CasUser creator) throws TechnicalException
	{
		super.create(entity, creator);
		
		try
		{
			// Generate UUID for server entry
			String batchFileUUID = TransactionUtils.getFileUuidId(getDeviceId(), SyncTableId.CAS_BATCH, entity.getId(), entity.getSentNumber());
			entity.setServerId(batchFileUUID);
			entity.setTransactionId(batchFileUUID);
			entity.setFileName(CasBatch.generateFileName(entity.getServerId()));
			
			syncDao.update(entity);
		}
		catch (SQLException e)
		{
			throw new TechnicalException(e);
		}
	}
}
