/*
 * Keeps each binary entity as a database row plus a private app file with its content, and tracks
 * where it stands in upload or download. Local create and update write the content to the file
 * named by the entity, sign it with the device key and leave the row at TO_BE_UPLOAD. The upload
 * side lists those rows, and setUploaded hands each one to regular sync. Rows merged from the
 * server wait at TO_BE_DOWNLOAD until saveContentFromServer writes their file and marks them
 * SUCCESS.
 */
package com.zaldedor.cas.orm.dao;

import android.content.Context;
import android.content.ContextWrapper;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.entity.core.BinaryEntity;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;
import com.zaldedor.cas.orm.entity.internal.SyncTableId;
import com.zaldedor.cas.synchronization.service.DatabaseTriggerIfc;
import com.zaldedor.cas.utils.EncryptionManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

public class CasBinaryBaseDaoImpl<B extends BinaryEntity> extends CoreDaoImpl<B> implements CasBinaryDaoIfc<B>, Serializable
{
	private static final long serialVersionUID = 6784412534311049839L;

	/**
	 * Bytes copied per read: a 2500-byte stream is written as chunks of 1000, 1000 and 500.
	 */
	private static final int BUFF_SIZE = 1000;

	public CasBinaryBaseDaoImpl(ConnectionSource connectionSource, Class<B> dataClass, DatabaseTriggerIfc trigger, ContextWrapper ctx, EncryptionManager encManager, Integer syncTableId) throws SQLException
	{
		super(connectionSource, dataClass, trigger, syncTableId);
	}

	/**
	 * super.update saves the row at TO_BE_SYNCED and signals the trigger. The status is then
	 * overridden to TO_BE_UPLOAD, the content is rewritten and re-signed, and the row is saved
	 * again. If the write fails, the stored row keeps TO_BE_SYNCED.
	 */
	@Override
	public void update(B entity, CasUser creator) throws TechnicalException
	{
		try
		{
			super.update(entity, creator);
			entity.setStatus(new CasTransactionStatus(CasTransactionStatus.TO_BE_UPLOAD));
			writeContent(entity);

			entity.setSignature(EncryptionManager.signStringWithDevicePrivateKey(entity.getContentSourceStream()));

			syncDao.update(entity);
		}
		catch (SQLException e)
		{
			throw new TechnicalException(e);
		}
	}

	/**
	 * The name and server id need the id that super.create assigns, so they are set after the
	 * insert, and the server id always uses the CAS_BINARY table id. super.update then raises the
	 * sent number from 0 to 1 and saves before TO_BE_UPLOAD is stored. A failed write leaves the
	 * inserted row without this name.
	 */
	@Override
	public void create(B entity, CasUser creator) throws TechnicalException
	{
		super.create(entity, creator);
		entity.setName(entity.getBinaryUuid(
				getDeviceId(), 
				entity.getId()));

		entity.setServerId(generateServerId(entity.getId(), SyncTableId.CAS_BINARY));

		writeContent(entity);

		entity.setSignature(EncryptionManager.signStringWithDevicePrivateKey(entity.getContentSourceStream()));
		SLog.i("SIGNATURE=" + entity.getSignature());

		try
		{
			super.update(entity, creator);
			entity.setStatus(new CasTransactionStatus(CasTransactionStatus.TO_BE_UPLOAD));
			syncDao.update(entity);
		}
		catch (SQLException e)
		{
			throw new TechnicalException(e);
		}
	}

	/**
	 * super.mergeServer has already inserted or updated the row. This second save puts every
	 * binary entity at TO_BE_DOWNLOAD, not only CasBinary ones, so getToBeDownload picks it up.
	 */
	@Override
	public void mergeServer(B entity) throws TechnicalException
	{
		super.mergeServer(entity);
		entity.setStatus(new CasTransactionStatus(CasTransactionStatus.TO_BE_DOWNLOAD));
		try
		{
			syncDao.update(entity);
		}
		catch (SQLException e)
		{
			throw new TechnicalException(e);
		}
	}

	/**
	 * Copies the content stream into a private app file named getName(), replacing any existing
	 * file. An IOException is rethrown as a TechnicalException, so the caller learns of it and the
	 * entity is neither signed nor given its next status after a failed write.
	 */
	private void writeContent(B entity) throws TechnicalException
	{
		FileOutputStream fos = null;
		// Each write has its own buffer, so writes on several threads do not mix their content.
		byte[] buffer = new byte[BUFF_SIZE];
		try
		{
			fos = CASConf.getAppContext().openFileOutput(entity.getName(), Context.MODE_PRIVATE);
			BufferedInputStream bis = new BufferedInputStream(entity.getContentSourceStream());
			int length;
			// read returns -1 only at end of stream, and each write uses the count actually read,
			// so a short final chunk is copied without stale bytes left in the buffer.
			while ((length = bis.read(buffer)) != -1)
			{
				fos.write(buffer, 0, length);
			}
			fos.close();
		}
		catch (IOException e)
		{
			throw new TechnicalException(e);
		}
		finally
		{
			// Closes the file when an exception skipped the close above. A failure here is only
			// logged, so it cannot hide the first exception.
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					SLog.e(e);
				}
			}
		}
	}

	/**
	 * The caller gets the open stream and must close it; a missing file becomes a
	 * TechnicalException.
	 */
	@Override
	public FileInputStream openContentInput(B entity) throws TechnicalException
	{
		try
		{
			return CASConf.getAppContext().openFileInput(entity.getName());
		}
		catch (FileNotFoundException e)
		{
			throw new TechnicalException(e);
		}
	}

	/**
	 * Returns rows at TO_BE_UPLOAD, lowest id first, so older content is uploaded before newer.
	 */
	@Override
	public List<B> getToBeUpload() throws TechnicalException
	{
		QueryBuilder<B, Integer> q = syncDao.queryBuilder();
		try
		{
			Where<B, Integer> where = q.where();
			where.eq("transactionstatus_id", CasTransactionStatus.TO_BE_UPLOAD);
			q.orderBy("id", true);
			return syncDao.query(q.prepare());
		}
		catch (SQLException e)
		{
			throw new TechnicalException(e);
		}
	}

	/**
	 * Same query as getToBeUpload, for TO_BE_DOWNLOAD rows, lowest id first.
	 */
	@Override
	public List<B> getToBeDownload() throws TechnicalException
	{
		QueryBuilder<B, Integer> q = syncDao.queryBuilder();
		try
		{
			Where<B, Integer> where = q.where();
			where.eq("transactionstatus_id", CasTransactionStatus.TO_BE_DOWNLOAD);
			q.orderBy("id", true);
			return syncDao.query(q.prepare());
		}
		catch (SQLException e)
		{
			throw new TechnicalException(e);
		}
	}

	/**
	 * Only the status changes: type, sent number and updater stay, and the trigger is not
	 * signalled.
	 */
	@Override
	public void setUploaded(B entity) throws TechnicalException
	{
		entity.setStatus(new CasTransactionStatus(CasTransactionStatus.TO_BE_SYNCED));
		try
		{
			syncDao.update(entity);
		}
		catch (SQLException e)
		{
			throw new TechnicalException(e);
		}
	}

	/**
	 * If writing fails, the status stays TO_BE_DOWNLOAD, so the entity is listed for download
	 * again.
	 */
	@Override
	public void saveContentFromServer(B entity) throws TechnicalException
	{
		writeContent(entity);
		entity.setStatus(new CasTransactionStatus(CasTransactionStatus.SUCCESS));
		try
		{
			syncDao.update(entity);
		}
		catch (SQLException e)
		{
			throw new TechnicalException(e);
		}
	}
}
