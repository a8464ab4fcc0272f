package com.zaldedor.cas.orm.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.entity.SyncEntity;
import com.zaldedor.cas.orm.entity.core.CasBatch;
import com.zaldedor.cas.orm.entity.core.CasConfiguration;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;
import com.zaldedor.cas.synchronization.service.DatabaseTriggerIfc;
import com.zaldedor.cas.utils.TransactionUtils;
import com.zaldedor.cas.utils.date.SmopaDate;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.List;

/**
 * Base DAO for a pair of tables: B is the base table served by this DAO, V is the synchronization
 * table reached through syncDao. Generic writes on B are blocked further down, so changes go
 * through the sync-aware methods of subclasses.
 */
public abstract class SyncDaoImpl<B, V extends SyncEntity> extends BaseDaoImpl<B, Integer>
		implements SyncDaoIfc<B, V>, Serializable {

	private static final long serialVersionUID = -5960915950389484150L;

	/**
	 * One counter for every instance and every table, used as the last three digits of generated
	 * server ids. It is not synchronized, and it wraps from 999 back to 1.
	 */
	private static Integer sharedIncrementorUsedWhenGeneratingServerId = 0;

	protected Dao<V, Integer> syncDao;
	protected TransactionManager transM;

	/**
	 * Static and created only by the first constructor. Later instances reuse these DAOs with the
	 * first connection source, whatever source they are given.
	 */
	protected static Dao<CasApiSetting, Integer> apiSettingDao = null;
	protected static Dao<CasConfiguration, Integer> settingDao = null;
	/**
	 * Read once from CasApiSetting row 2 and then cached for the whole process.
	 */
	private static Integer deviceId = null;
	protected Integer syncTableId;

	public SyncDaoImpl(ConnectionSource connectionSource, Class<B> baseEntity, Class<V> entity, Integer syncTableId)
			throws SQLException {
		super(connectionSource, baseEntity);
		this.syncDao = BaseDaoImpl.createDao(connectionSource, entity);

		if (apiSettingDao == null) {
			apiSettingDao = BaseDaoImpl.createDao(connectionSource, CasApiSetting.class);
		}

		if (settingDao == null) {
			settingDao = BaseDaoImpl.createDao(connectionSource, CasConfiguration.class);
		}

		this.transM = new TransactionManager(connectionSource);
		this.syncTableId = syncTableId;
	}

	/**
	 * Get all versionned entities that have been sent to the server.
	 * 
	 * @return All sent entities.
	 * @throws TechnicalException
	 */
	@Override
	public List<V> getSent() throws TechnicalException {
		try {
			QueryBuilder<V, Integer> qBuilder = this.syncDao.queryBuilder();
			// Status 1 is the status written by sent(V). Oldest first by local id.
			qBuilder.where().eq("transactionstatus_id", CasTransactionStatus.SENT);
			qBuilder.orderBy("id", true);
			return this.syncDao.query(qBuilder.prepare());
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
	}

	/**
	 * Get all versionned entities that are waiting to be sent to the server
	 * according to the synchronization table return the query result
	 * 
	 * @param userToSync
	 *            if not null, only version entities of this user are returned
	 * @return All entities that are to be sent to the server.
	 */
	@Override
	public List<V> getToBeSynchronized(CasUser userToSync) throws TechnicalException {
		QueryBuilder<V, Integer> q = this.syncDao.queryBuilder();
		try {
			Where<V, Integer> where = q.where();
			where.eq("transactionstatus_id", CasTransactionStatus.TO_BE_SYNCED).or().eq("transactionstatus_id", CasTransactionStatus.TRANSACTION_STARTED);
			if (userToSync != null)
				where.and().eq("user_id", userToSync.getId());
			q.orderBy("id", true);

			return this.syncDao.query(q.prepare());
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
	}

	@Override
	public V queryForServerId(String id) throws TechnicalException {

		try {
			QueryBuilder<V, Integer> qBuilder = this.syncDao.queryBuilder();
			qBuilder.where().eq("serverid", id);
			// Several versions share one server id. Descending id returns the newest one, or null
			// if none exists.
			qBuilder.orderBy("id", false);

			return this.syncDao.queryForFirst(qBuilder.prepare());

		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
	}

	@Override
	public void processed(V entity) throws TechnicalException {

		entity.setStatus(new CasTransactionStatus(CasTransactionStatus.SUCCESS));
		try {
			this.syncDao.update(entity);
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
	}

	@Override
	public void resend(V entity) throws TechnicalException {
		try {
			entity.setStatus(new CasTransactionStatus(CasTransactionStatus.TO_BE_SYNCED));
			this.syncDao.update(entity);
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
	}

	@Override
	public void transactionStarted(V entity) throws TechnicalException {
		try {
			// Status 31 is still matched by getToBeSynchronized, so a transaction that was started
			// but never finished is offered again.
			entity.setStatus(new CasTransactionStatus(CasTransactionStatus.TRANSACTION_STARTED));
			this.syncDao.update(entity);
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}

	}

	/**
	 * Refresh the transaction status of a syncEntity and return the
	 * transaction status id from database
	 * 
	 * @param entity
	 * @throws TechnicalException
	 */
	@Override
	public int getTransactionStatusID(V entity) throws TechnicalException {
		try {
			// refresh the entity, so its status id is the stored one
			this.syncDao.refresh(entity);
			// get the new trans status id from pointed entity
			return entity.getStatus().getId();
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}

	}

	/**
	 * Update transactionStatus to 1 Update sentNumber to sentNumber + 1 to know
	 * how many times did we try to send the entity to the server (because of
	 * error messages or something like that)
	 * 
	 * @throws TechnicalException
	 */
	@Override
	public void sent(V entity) throws TechnicalException {

		entity.setStatus(new CasTransactionStatus(CasTransactionStatus.SENT));
		// Both sent() overloads count one more attempt per call. The counter is never reset here.
		entity.setSentNumber(entity.getSentNumber() + 1);
		try {
			this.syncDao.update(entity);
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
	}

	@Override
	public void sent(V entity, CasBatch casBatch) throws TechnicalException {
		entity.setBatchId(casBatch.getId());
		// Status 30 is in neither getSent() nor getToBeSynchronized(), so a batched entity leaves
		// both lists until its status changes again.
		entity.setStatus(new CasTransactionStatus(CasTransactionStatus.SENT_BATCH));
		// TODO check if this increment must be done by batch instead of single
		// VersionedEntity
		entity.setSentNumber(entity.getSentNumber() + 1);
		try {
			this.syncDao.update(entity);
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}

	}

	/**
	 * Builds 5-digit device id + 10-digit seconds + 3-digit counter. Example: device 42, 123456789
	 * s, counter 7 gives "000420123456789007". Returns null (and logs) when the device id cannot
	 * be read.
	 */
	protected String generateServerId(Integer id, Integer syncTableId) {
		String out = null;

		// Incremented before use, so the first value is 001 and 000 never appears. Ids are unique
		// only while a device makes at most 999 per second.
		sharedIncrementorUsedWhenGeneratingServerId++;
		if (sharedIncrementorUsedWhenGeneratingServerId > 999) {
			sharedIncrementorUsedWhenGeneratingServerId = 1;
		}
		// only 999 entry are supported per device at same second to avoid
		// duplication ServerId
		NumberFormat num3Format = new DecimalFormat("000");// max 999
		NumberFormat num5Format = new DecimalFormat("00000");
		NumberFormat num10Format = new DecimalFormat("0000000000");
		try {
			out = num5Format.format(getDeviceId()) + num10Format.format(SmopaDate.serverCurrentTimeMillis() / 1000)
					+ num3Format.format(sharedIncrementorUsedWhenGeneratingServerId);

			SLog.i("Generated ServerID for Table (SyncTableId=" + syncTableId + ") is " + out);
		} catch (TechnicalException e) {
			SLog.e(e);
		}
		return out;
	}

	public CasUser getServerUser() {
		return new CasUser(CasUser.ID_SERVER_USER);// server user ! (not a real
													// user)
	}

	/**
	 * A missing or failing lookup is not cached, so the next call tries again. A row 2 that is
	 * missing or has no value yet is reported as a TechnicalException.
	 */
	public Integer getDeviceId() throws TechnicalException {
		try {
			if (deviceId == null) {
				CasApiSetting setting = apiSettingDao.queryForId(CasApiSetting.ID_DEVICEID);
				if (setting == null || setting.getValue() == null) {
					throw new TechnicalException("The device id is not stored yet");
				}
				deviceId = setting.getIntValue();
			}
			return deviceId;
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
	}

	@Override
	public void setTransactionId(V vEntity, int syncTableId) throws TechnicalException {
		// A fresh UUID is written on every call, replacing any earlier transaction id.
		vEntity.setTransactionId(TransactionUtils.getUUID());
		try {
			this.syncDao.update(vEntity);
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}

	}

	/**
	 * Blocking the inherited writes keeps base rows from changing without a matching version row.
	 * Inherited helpers that call these methods fail too.
	 */
	@Override
	public final UpdateBuilder<B, Integer> updateBuilder() {
		throw new UnsupportedOperationException();
	}

	@Override
	public final DeleteBuilder<B, Integer> deleteBuilder() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int create(B data) throws SQLException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(B data) throws SQLException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int updateId(B data, Integer newId) throws SQLException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(PreparedUpdate<B> preparedUpdate) throws SQLException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(B data) throws SQLException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Collection<B> datas) throws SQLException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int deleteIds(Collection<Integer> ids) throws SQLException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(PreparedDelete<B> preparedDelete) throws SQLException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int updateRaw(String statement, String... arguments) throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Always the global trigger from CASConf, not one held by this DAO.
	 */
	public DatabaseTriggerIfc getDatabaseTrigger() {
		return CASConf.getDatabaseTrigger();
	}

	public void setDatabaseTrigger(DatabaseTriggerIfc databaseTrigger) {

	}
}
