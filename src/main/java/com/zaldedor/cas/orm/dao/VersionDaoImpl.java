/*
 * Keeps a base table and its version table in step. Each local create, update or delete writes the
 * base row and adds a version row marked TO_BE_SYNCED in one transaction, then signals the
 * configured database trigger. Rows pulled from the server go through mergeServer, which stores
 * versions already marked SUCCESS so they are not queued again. Older versions of the same server
 * id are marked OUT_OF_DATE before a new one is added. Base rows are written through baseDao
 * because this class's inherited base-table write methods throw.
 */
package com.zaldedor.cas.orm.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.entity.EntityId;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;
import com.zaldedor.cas.orm.entity.versioned.VBaseIfc;
import com.zaldedor.cas.orm.entity.versioned.VersionConverterIfc;
import com.zaldedor.cas.orm.entity.versioned.VersionedEntity;
import com.zaldedor.cas.synchronization.service.DatabaseTriggerIfc;
import com.zaldedor.cas.utils.date.ServerDate;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * Type parameters are the base entity, its version entity, and the converter that turns a base
 * entity into a version row.
 */
public class VersionDaoImpl<VBase extends VBaseIfc, Version extends VersionedEntity<VBase>, VersionConverter extends VersionConverterIfc<VBase, Version>>
		extends SyncDaoImpl<VBase, Version> implements VersionDaoIfc<VBase, Version, VersionConverter>, Serializable {

	private static final long serialVersionUID = -8667700586223834540L;

	/**
	 * Separate DAO for the base table, created in the constructor; the inherited create, update
	 * and delete of this class throw UnsupportedOperationException, so every base-table write goes
	 * through this field.
	 */
	private Dao<VBase, Integer> baseDao;

	/**
	 * Builds version rows from a base entity, a timestamp, a user, a sync type and a status; each
	 * write path uses it.
	 */
	private VersionConverter vConverter;

	public VersionDaoImpl(ConnectionSource connectionSource, VersionConverter versionConverter, Class<VBase> entity,
			Class<Version> versionEntity, DatabaseTriggerIfc dbTrigger, Integer syncTableID) throws SQLException {
		super(connectionSource, entity, versionEntity, syncTableID);

		this.baseDao = BaseDaoImpl.createDao(connectionSource, entity);

		this.vConverter = versionConverter;
	}

	/**
	 * When no persisted column changed, nothing is written and no version is added, but the
	 * trigger is still signalled.
	 */
	@Override
	public void update(final VBase entity, final CasUser creator) throws TechnicalException {

		try {

			transM.callInTransaction(new Callable<Void>() {
				@Override
				public Void call() throws SQLException {

					VBase oldEntity = baseDao.queryForId(entity.getId());

					Boolean oldAndNewAreEqual = true;

					// Only fields declared on the entity's own class are compared, and only those
					// annotated with DatabaseField.
					for (Field f : oldEntity.getClass().getDeclaredFields()) {

						f.setAccessible(true);

						Annotation[] annos = f.getAnnotations();

						if (annos.length == 0)
							continue;

						for (Annotation a : annos) {

							if (!a.annotationType().equals(DatabaseField.class)) {
								continue;
							}

							// Reflection errors are ignored, which leaves the field counted as
							// unchanged.
							try {

								Object oldEntityValue = f.get(oldEntity);
								Object entityValue = f.get(entity);

								// Two nulls match and one null differs; EntityId values match by
								// id alone, so two objects with the same id are equal; other
								// values use equals.
								if (entityValue == null && oldEntityValue == null) {
									continue;
								} else if ((entityValue == null && oldEntityValue != null)
										|| (entityValue != null && oldEntityValue == null)) {
									oldAndNewAreEqual = false;
									break;
								} else if (EntityId.class.isAssignableFrom(entityValue.getClass())) {
									EntityId oldEntityId = (EntityId) oldEntityValue;
									EntityId entityId = (EntityId) entityValue;
									if (!entityId.getId().equals(oldEntityId.getId())) {
										oldAndNewAreEqual = false;
										break;
									}
								} else {
									if (!entityValue.equals(oldEntityValue)) {
										oldAndNewAreEqual = false;
										break;
									}
								}
							} catch (IllegalArgumentException e) {
							} catch (IllegalAccessException e) {
							}
						}

						// The inner break leaves only the annotation loop; this one stops the
						// field scan at the first difference.
						if (!oldAndNewAreEqual) {
							break;
						}

					}

					if (!oldAndNewAreEqual) {
						baseDao.update(entity);

						// The where reads serverid = id AND (synctype <> CREATE OR status <>
						// TO_BE_SYNCED), so a pending CREATE version keeps its status;
						// getToBeSynchronized orders by id ascending, so that create is sent
						// before this update.
						setAllVersionOutOfDateExceptCreated(entity.getServerId());

						// The new version is created after the out-of-date step so its own
						// TO_BE_SYNCED status is not overwritten.
						Version version = vConverter.convert(entity, new ServerDate(), creator,
								new CasSyncType(CasSyncType.UPDATE), new CasTransactionStatus(CasTransactionStatus.TO_BE_SYNCED));
						version.setSentNumber(0);
						syncDao.create(version);
					}
					return null;
				}
			});

		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
		// Reached only when the transaction returned normally; an SQLException skips it through
		// the throw above.
		DatabaseTriggerIfc databaseTrigger = CASConf.getDatabaseTrigger();
		if (databaseTrigger != null) {
			databaseTrigger.transactionSignal();
		} else {
			SLog.c("DatabaseTriggerIfc==null");
		}
	}

	@Override
	public void create(final VBase entity, final CasUser creator) throws TechnicalException {
		try {
			transM.callInTransaction(new Callable<Void>() {
				@Override
				public Void call() throws SQLException {

					// create(B) on this class throws, so the insert goes through baseDao.
					baseDao.create(entity);

					// Reloads the inserted row so the entity carries its stored id before the
					// server id is built.
					baseDao.refresh(entity);

					// Server id is five digits of device id, ten of epoch seconds and three of a
					// shared counter: device 42, 123456789 s and counter 7 give "00042" +
					// "0123456789" + "007".
					entity.setServerId(generateServerId(entity.getId(), syncTableId));

					// A second write is needed because the server id is only built after the
					// insert.
					baseDao.update(entity);

					Version version = vConverter.convert(entity, new ServerDate(), creator,
							new CasSyncType(CasSyncType.CREATE), new CasTransactionStatus(CasTransactionStatus.TO_BE_SYNCED));
					version.setSentNumber(0);
					syncDao.create(version);
					return null;
				}
			});
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
		DatabaseTriggerIfc databaseTrigger = CASConf.getDatabaseTrigger();
		if (databaseTrigger != null) {
			databaseTrigger.transactionSignal();
		} else {
			SLog.c("DatabaseTriggerIfc==null");
		}
	}

	@Override
	public void delete(final VBase entity, final CasUser creator) throws TechnicalException {
		try {
			transM.callInTransaction(new Callable<Void>() {
				@Override
				public Void call() throws SQLException {

					// Unlike update, every version of this server id is marked out of date, a
					// pending CREATE included.
					setAllVersionOutOfDate(entity.getServerId());

					// The version is built before the base row is deleted, while the entity still
					// holds its values.
					Version version = vConverter.convert(entity, new ServerDate(), creator,
							new CasSyncType(CasSyncType.DELETE), new CasTransactionStatus(CasTransactionStatus.TO_BE_SYNCED));
					version.setSentNumber(0);
					baseDao.delete(entity);
					syncDao.create(version);

					return null;
				}
			});
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
		DatabaseTriggerIfc databaseTrigger = CASConf.getDatabaseTrigger();
		if (databaseTrigger != null) {
			databaseTrigger.transactionSignal();
		} else {
			SLog.c("DatabaseTriggerIfc==null");
		}
	}

	/**
	 * No trigger signal is sent here, and versions are stored as SUCCESS, so server data is not
	 * queued back to the server.
	 */
	@Override
	public void mergeServer(final VBase newEntity) throws TechnicalException {
		try {
			transM.callInTransaction(new Callable<Void>() {
				public Void call() throws SQLException, TechnicalException {

					// queryForServerId orders by id descending, so this is the newest version;
					// null means the server id has no local version.
					Version oldVersion = queryForServerId(newEntity.getServerId());

					// check if mark deleted at server
					boolean isDeletedAt = false;

					try {
						// Entities whose class has no public getDeletedAt count as not deleted; a
						// non-null return marks a server-side deletion.
						Method getDeletedAtMethod = newEntity.getClass().getMethod("getDeletedAt");
						if (getDeletedAtMethod != null) {
							Object answerObj = getDeletedAtMethod.invoke(newEntity);
							isDeletedAt = answerObj != null;// mark deleted at
															// server
							if (isDeletedAt) {
								SLog.i("DELETE : " + newEntity.getClass().getName() + "    id="
										+ newEntity.getServerId());
							}
						}
					} catch (SecurityException e) {
						SLog.e(e);
					} catch (NoSuchMethodException e) {
						// does nothing, method not found but is not necessary
						// for all entities
					} catch (IllegalArgumentException e) {
						SLog.e(e);
					} catch (IllegalAccessException e) {
						SLog.e(e);
					} catch (InvocationTargetException e) {
						SLog.e(e);
					}

					// Four cases: known and deleted goes to deleteServer; known and live is
					// rewritten as an update; unknown and deleted is skipped; unknown and live is
					// inserted.
					if (oldVersion != null) { // entity exists in database

						if (isDeletedAt) {// entity was marked deleted at server
											// (so entity was deleted in server)

							deleteServer(newEntity);
							SLog.i("ENTRY : " + newEntity.getClass().getName() + "    id=" + newEntity.getServerId()
									+ " IS DELETED");
						} else {// entity was not deleted in server database

							// reuse the local primary key of the existing entry
							newEntity.setId(oldVersion.getBaseVersion().getId());
							// an entry deleted on the device is inserted again
							baseDao.createOrUpdate(newEntity);
							int transactionType = CasSyncType.UPDATE;// last version from server
													// is stored as an update
						    setAllVersionOutOfDate(newEntity.getServerId());
							// SUCCESS keeps this version out of getToBeSynchronized, which picks
							// only TO_BE_SYNCED and TRANSACTION_STARTED rows.
							Version version = vConverter.convert(newEntity, new ServerDate(), getServerUser(),new CasSyncType(transactionType), new CasTransactionStatus(CasTransactionStatus.SUCCESS));
							version.setSentNumber(0);
							syncDao.create(version);

						}
					} else {// entity does not exist at android device database

						if (isDeletedAt) {// the entity is not at android device
											// database but it's marked deleted
											// at server so he wont be inserted
							SLog.i("ENTRY : " + newEntity.getClass().getName() + "    id=" + newEntity.getServerId()
									+ " is not at device database and it's marked to delete so IT IS NOT INSERTED");
						} else {// this entity was never on the device and will
								// be inserted

							baseDao.create(newEntity);
							// The server copy is inserted with the server id it already carries;
							// no id is generated here.
							int transactionType = CasSyncType.CREATE;

							Version version = vConverter.convert(newEntity, new ServerDate(), getServerUser(),
									new CasSyncType(transactionType), new CasTransactionStatus(CasTransactionStatus.SUCCESS));
							version.setSentNumber(0);
							syncDao.create(version);

						}
					}

					return null;
				}
			});

		} catch (SQLException e) {
			throw new TechnicalException(e);
		}

	}

	/**
	 * Marks every version row of the server id OUT_OF_DATE, whatever its status or sync type.
	 */
	private void setAllVersionOutOfDate(String serverId) throws SQLException {

		UpdateBuilder<Version, Integer> updBuilder = syncDao.updateBuilder();
		updBuilder.where().eq("serverid", serverId);
		updBuilder.updateColumnValue("transactionstatus_id", CasTransactionStatus.OUT_OF_DATE);
		syncDao.update(updBuilder.prepare());
	}

	private void setAllVersionOutOfDateExceptCreated(String serverId) throws SQLException {

		UpdateBuilder<Version, Integer> updBuilder = syncDao.updateBuilder();
		// only versions of this serverId, except created ones that are still to check
		Where<Version, Integer> where = updBuilder.where();
		where.and(where.eq("serverid", serverId),
				where.or(where.ne("synctype_id", CasSyncType.CREATE), where.ne("transactionstatus_id", CasTransactionStatus.TO_BE_SYNCED)));
		updBuilder.updateColumnValue("transactionstatus_id", CasTransactionStatus.OUT_OF_DATE);
		syncDao.update(updBuilder.prepare());
		SLog.i(updBuilder.toString());

	}

	/**
	 * Removes the base row found by server id and retires its versions without adding a DELETE
	 * version, so nothing is queued for the server.
	 */
	@Override
	public void deleteServer(final VBase entityToDelete) throws TechnicalException {
		try {
			transM.callInTransaction(new Callable<Void>() {
				@Override
				public Void call() throws SQLException, TechnicalException {

					// find real entity on the android database
					QueryBuilder<VBase, Integer> queryBuilder = baseDao.queryBuilder();
					SLog.i("....... TRYING TO DELETE: " + entityToDelete.getServerId());
					queryBuilder.where().eq("serverid", entityToDelete.getServerId());
					VBase baseEntity = baseDao.queryForFirst(queryBuilder.prepare());

					// An unknown server id raises TechnicalException instead of passing silently.
					if (baseEntity == null) {// not found, quite abnormal
						throw new TechnicalException("Entity to delete not found: " + entityToDelete.getServerId());
					}

					setAllVersionOutOfDate(baseEntity.getServerId());

					// and erase the entry at the end
					baseDao.delete(baseEntity);

					return null;

				}
			});
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}

	}

	/**
	 * Refresh loads the stored columns into the base object the version references, and that same
	 * object is returned.
	 */
	@Override
	public VBase getBaseEntity(Version version) throws TechnicalException {
		try {
			baseDao.refresh(version.getBaseVersion());
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
		return version.getBaseVersion();
	}

	/**
	 * Queues the given version again as a new row; older versions are marked out of date first, so
	 * the new row keeps TO_BE_SYNCED.
	 */
	@Override
	public void duplicate(final Version version) throws TechnicalException {
		try {
			transM.callInTransaction(new Callable<Void>() {
				@Override
				public Void call() throws SQLException, TechnicalException {

					// mark all versions out of date
				    setAllVersionOutOfDate(version.getServerId());

					// set new version
					version.setStatus(new CasTransactionStatus(CasTransactionStatus.TO_BE_SYNCED));
					// A null id makes create insert a new row with a fresh generated id;
					// sentNumber is carried over unchanged.
					version.setId(null);
					syncDao.create(version);

					return null;

				}
			});
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}

	}

	/**
	 * queryForId returns null when no row has this id.
	 */
	@Override
	public VBase get(Integer id) throws TechnicalException {
		try {
			return baseDao.queryForId(id);
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
	}

	/**
	 * Gives callers the version-table DAO, which accepts writes, unlike this class's inherited
	 * base-table methods.
	 */
	public Dao<Version, Integer> getVersionDao() {
		return syncDao;
	}

}
