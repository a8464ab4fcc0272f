package com.zaldedor.cas.orm.utils;

import com.j256.ormlite.dao.Dao;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.creator.TableDefinition;
import com.zaldedor.cas.orm.dao.CasBinaryDaoIfc;
import com.zaldedor.cas.orm.dao.ClientDaoIfc;
import com.zaldedor.cas.orm.dao.SimpleDaoIfc;
import com.zaldedor.cas.orm.db.databaseaccess.DatabaseAccessManager;
import com.zaldedor.cas.orm.entity.EntityId;
import com.zaldedor.cas.orm.entity.EntityIdIfc;
import com.zaldedor.cas.orm.entity.ServerEntity;
import com.zaldedor.cas.orm.entity.core.BinaryEntity;
import com.zaldedor.cas.orm.entity.core.CasBinary;
import com.zaldedor.cas.orm.entity.core.CoreEntity;
import com.zaldedor.cas.orm.entity.internal.InternalEntity;
import com.zaldedor.cas.utils.UserManager;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

/**
 * Allows to access the database using the ORM objects, with some conveniencies
 * like automatically get the right manager or validate it.
 * 
 */
public class DbAccess {

	/**
	 * Get first record on table clazz where column with value is.
	 * 
	 * @param clazz
	 * @param columnName
	 * @param value
	 * @return null if no entity found
	 * @throws TechnicalException
	 */
	public static <X extends EntityId> X queryForFirst(Class<X> clazz, String columnName, Object value)
					throws TechnicalException {
		// Only the first element of the match list is returned, and no ordering is requested, so
		// with several matching rows which one comes back is not fixed here. An empty or null
		// result gives null.
		try {
			SimpleDaoIfc<X> dao = CASConf.getHelper().getSimpleDao(clazz);
			checkDao(dao, clazz);
			List<X> ret = dao.queryForEq(columnName, value);
			if (ret == null || ret.size() == 0) {
				return null;
			} else {
				return ret.get(0);
			}
		} catch (SQLException e) {
			// The three SQLException kinds (java.sql, SQLCipher, Android) each get their own
			// catch. All are wrapped so callers only ever handle TechnicalException. The same
			// pattern repeats in every method below.
			throw new TechnicalException(e);
		} catch (net.sqlcipher.SQLException e) {
			throw new TechnicalException(e);
		} catch (android.database.SQLException e) {
			throw new TechnicalException(e);
		}
	}

	/**
	 * The where string goes into the WHERE clause unchanged, so it must already be valid SQL for
	 * this table. No match returns null rather than an empty list, so callers must null-check
	 * before iterating.
	 */
	public static <X extends EntityId> List<X> queryWhere(Class<X> clazz, String where) throws TechnicalException {
		try {
			SimpleDaoIfc<X> dao = CASConf.getHelper().getSimpleDao(clazz);
			checkDao(dao, clazz);
			List<X> ret = dao.queryBuilder().where().raw(where).query();
			if (ret == null || ret.size() == 0) {
				return null;
			} else {
				return ret;
			}
		} catch (SQLException e) {
			throw new TechnicalException(e);
		} catch (net.sqlcipher.SQLException e) {
			throw new TechnicalException(e);
		} catch (android.database.SQLException e) {
			throw new TechnicalException(e);
		}
	}

	/**
	 * @param clazz
	 * @param id
	 * @return null if no entity found
	 * @throws TechnicalException
	 */
	public static <X extends EntityId> X getEntity(Class<X> clazz, int id)
					throws TechnicalException {
		try {
			SimpleDaoIfc<X> dao = CASConf.getHelper().getSimpleDao(clazz);
			checkDao(dao, clazz);
			// Returns null when no row has this id.
			return dao.queryForId(id);
		} catch (SQLException e) {
			throw new TechnicalException(e);
		} catch (net.sqlcipher.SQLException e) {
			throw new TechnicalException(e);
		} catch (android.database.SQLException e) {
			throw new TechnicalException(e);
		}
	}

	/**
	 * @param clazz
	 * @param id
	 * @return not null
	 * @throws TechnicalException
	 */
	public static <X extends EntityId> X getEntityOrThrow(Class<X> clazz, int id)
					throws TechnicalException {
		// Same lookup as getEntity, but a missing row becomes an exception, so the result is never
		// null.
		X ret = getEntity(clazz, id);
		if (ret == null) {
			throw new TechnicalException("Cannot find entity with id=" + id +
							" in table: " + clazzToString(clazz));
		} else {
			return ret;
		}
	}

	/**
	 * Fails early when the helper has no DAO for the class, so callers never call methods on a
	 * null DAO.
	 */
	private static <X extends EntityId> void checkDao(Dao<?, ?> dao, Class<X> clazz)
					throws TechnicalException {
		if (dao == null) {
			throw new TechnicalException("Cannot find DAO for: " + clazzToString(clazz));
		}
	}

	@SuppressWarnings("unchecked")
	private static <X extends EntityId> String clazzToString(Class<X> clazz)
					throws TechnicalException {
		// Used only to build error messages. A class with no registered table still yields text,
		// for example "class ...Foo:null".
		HashMap<Class<? extends EntityIdIfc>, TableDefinition> tables = DatabaseAccessManager
						.getAllTableClass();
		TableDefinition tab = tables.get(clazz);
		return clazz.toString() + ":" + (tab == null ? "null" : tab.getName());
	}

	/**
	 * @param clazz usually can be entity.getClass(), but in some special cases
	 *            you can have different superclass that class of entity so we
	 *            need to ask DAO for proper dao to use.
	 * @param entity entity to update it cannot be null
	 * @throws TechnicalException
	 */
    @SuppressWarnings("unchecked")
    public static <X extends EntityId> void update(Class<X> clazz, X entity) throws TechnicalException {
        if (clazz == null || entity == null) {
			throw new TechnicalException("Arguments cannot be null");
		}
		// Dispatch looks only at the direct superclass of clazz. A class two levels below
		// ServerEntity matches no branch and ends in the "not supported" exception. ServerEntity
		// and CoreEntity rows are written with the current user; InternalEntity rows are written
		// without one.
		try {

            // update data in db
			if (ServerEntity.class.equals(clazz.getSuperclass())) {
				ClientDaoIfc<X> dao = CASConf.getHelper().getClientDao(clazz);
				checkDao(dao, clazz);
				dao.update(entity, UserManager.getUser());
			} else if (InternalEntity.class.equals(clazz.getSuperclass())) {
				SimpleDaoIfc<X> dao = CASConf.getHelper().getSimpleDao(clazz);
				checkDao(dao, clazz);
				dao.update(entity);
			} else if (BinaryEntity.class.equals(clazz.getSuperclass())) {
				// Among binary entities only CasBinary is handled, and always through the single
				// binary DAO rather than one looked up by clazz.
				if (entity instanceof CasBinary) {
					CasBinary binary = (CasBinary) entity;
					CasBinaryDaoIfc<CasBinary> dao = CASConf.getHelper().getBinaryDao();
					// clazz is passed only so a missing binary DAO gets a readable message.
					checkDao(dao, clazz);
					dao.update(binary, UserManager.getUser());
				} else {
					throw new TechnicalException("Update operation for :" + clazzToString(clazz)
									+ " is not supported yet for entity: " + entity);
				}
			} else if (CoreEntity.class.equals(clazz.getSuperclass())) {
				ClientDaoIfc<X> dao = CASConf.getHelper().getClientDao(clazz);
				checkDao(dao, clazz);
				dao.update(entity, UserManager.getUser());
			} else {
				throw new TechnicalException("Update operation for :" + clazzToString(clazz)
						+ " is not supported yet");
			}
		} catch (SQLException e) {
			throw new TechnicalException(e);
		} catch (net.sqlcipher.SQLException e) {
			throw new TechnicalException(e);
		} catch (android.database.SQLException e) {
			throw new TechnicalException(e);
		}
	}

	/**
	 * @param entity entity to update it cannot be null
	 * @throws TechnicalException
	 */
	public static <X extends EntityId> void update(X entity)
					throws TechnicalException {
		if (entity == null) {
			throw new TechnicalException("Entitiy cannot be null");
		}
		// The runtime class is used, so its direct superclass decides the DAO. When the DAO is
		// registered under a different class, call update(Class, X) instead.
		update((Class<X>) entity.getClass(), entity);
	}

	/**
	 * @param clazz usually can be entity.getClass(), but in some special cases
	 *            you can have different superclass that class of entity so we
	 *            need to ask DAO for proper dao to use.
	 * @param entity entity to insert it cannot be null
	 * @throws TechnicalException
	 */
	@SuppressWarnings("unchecked")
	public static <X extends EntityId> void insert(Class<X> clazz, X entity)
					throws TechnicalException {
		if (clazz == null || entity == null) {
			throw new TechnicalException("Arguments cannot be null");
		}
		// Mirrors update: the direct superclass chooses the DAO, and user-aware DAOs receive the
		// current user on create.
		try {

			// insert data into db
			if (ServerEntity.class.equals(clazz.getSuperclass())) {
				ClientDaoIfc<X> dao = CASConf.getHelper().getClientDao(clazz);
				checkDao(dao, clazz);
				dao.create(entity, UserManager.getUser());
			} else if (InternalEntity.class.equals(clazz.getSuperclass())) {
				SimpleDaoIfc<X> dao = CASConf.getHelper().getSimpleDao(clazz);
				checkDao(dao, clazz);
				dao.create(entity);
			} else if (BinaryEntity.class.equals(clazz.getSuperclass())) {
				if (entity instanceof CasBinary) {
					CasBinary binary = (CasBinary) entity;
					CasBinaryDaoIfc<CasBinary> dao = CASConf.getHelper().getBinaryDao();
					checkDao(dao, clazz);
					dao.create(binary, UserManager.getUser());
				} else {
					throw new TechnicalException("Update operation for :" + clazzToString(clazz)
									+ " is not supported yet for entity: " + entity);
				}
			} else if (CoreEntity.class.equals(clazz.getSuperclass())) {
				ClientDaoIfc<X> dao = CASConf.getHelper().getClientDao(clazz);
				checkDao(dao, clazz);
				dao.create(entity, UserManager.getUser());
			} else {
				throw new TechnicalException("Update operation for :" + clazzToString(clazz)
						+ " is not supported yet");
			}
		} catch (SQLException e) {
			throw new TechnicalException(e);
		} catch (net.sqlcipher.SQLException e) {
			throw new TechnicalException(e);
		} catch (android.database.SQLException e) {
			throw new TechnicalException(e);
		}
	}

	/**
	 * @param entity entity to insert it cannot be null
	 * @throws TechnicalException
	 */
	public static <X extends EntityId> void insert(X entity) throws TechnicalException {
		if (entity == null) {
			throw new TechnicalException("Entitiy cannot be null");
		}
		// Dispatch uses the runtime class of the entity, as in update(X).
		insert((Class<X>) entity.getClass(), entity);
	}

	/**
	 * @param clazz usually can be entity.getClass(), but in some special cases
	 *            you can have different superclass that class of entity so we
	 *            need to ask DAO for proper dao to use.
	 * @param entity entity to update it cannot be null
	 * @throws TechnicalException
	 */
	public static <X extends EntityId> void updateSimple(Class<X> clazz, X entity)
					throws TechnicalException {
		if (clazz == null || entity == null) {
			throw new TechnicalException("Arguments cannot be null");
		}
		try {

			// update data in db
			SimpleDaoIfc<X> dao = CASConf.getHelper().getSimpleDao(clazz);
			checkDao(dao, clazz);
			dao.update(entity);
		} catch (SQLException e) {
			throw new TechnicalException(e);
		} catch (net.sqlcipher.SQLException e) {
			throw new TechnicalException(e);
		} catch (android.database.SQLException e) {
			throw new TechnicalException(e);
		}
	}

	/**
	 * @param entity entity to update it cannot be null
	 * @throws TechnicalException
	 */
	public static <X extends EntityId> void updateSimple(X entity)
					throws TechnicalException {
		if (entity == null) {
			throw new TechnicalException("Entitiy cannot be null");
		}
		updateSimple((Class<X>) entity.getClass(), entity);
	}

	/**
	 * @param clazz usually can be entity.getClass(), but in some special cases
	 *            you can have different superclass that class of entity so we
	 *            need to ask DAO for proper dao to use.
	 * @param entity entity to insert it cannot be null
	 * @throws TechnicalException
	 */
	public static <X extends EntityId> void insertSimple(Class<X> clazz, X entity)
					throws TechnicalException {
		if (clazz == null || entity == null) {
			throw new TechnicalException("Arguments cannot be null");
		}
		try {

			// insert data into db
			SimpleDaoIfc<X> dao = CASConf.getHelper().getSimpleDao(clazz);
			checkDao(dao, clazz);
			dao.create(entity);
		} catch (SQLException e) {
			throw new TechnicalException(e);
		} catch (net.sqlcipher.SQLException e) {
			throw new TechnicalException(e);
		} catch (android.database.SQLException e) {
			throw new TechnicalException(e);
		}
	}

	/**
	 * @param entity entity to insert it cannot be null
	 * @throws TechnicalException
	 */
	public static <X extends EntityId> void insertSimple(X entity)
					throws TechnicalException {
		if (entity == null) {
			throw new TechnicalException("Entitiy cannot be null");
		}
		insertSimple((Class<X>) entity.getClass(), entity);
	}

	/**
	 * refresh entity from database
	 * 
	 * @param clazz usually can be entity.getClass(), but in some special cases
	 *            you can have different superclass that class of entity so we
	 *            need to ask DAO for proper dao to use.
	 * @param entity entity to refresh it cannot be null
	 * @throws TechnicalException
	 */
	public static <X extends EntityId> void refresh(Class<X> clazz, X entity)
					throws TechnicalException {
		if (clazz == null || entity == null) {
			throw new TechnicalException("Arguments cannot be null");
		}
		try {
			// refresh data from db
			SimpleDaoIfc<X> dao = CASConf.getHelper().getSimpleDao(clazz);
			checkDao(dao, clazz);
			dao.refresh(entity);
		} catch (SQLException e) {
			throw new TechnicalException(e);
		} catch (net.sqlcipher.SQLException e) {
			throw new TechnicalException(e);
		} catch (android.database.SQLException e) {
			throw new TechnicalException(e);
		}
	}

	/**
	 * @param entity entity to refresh it cannot be null
	 * @throws TechnicalException
	 */
	public static <X extends EntityId> void refresh(X entity)
					throws TechnicalException {
		if (entity == null) {
			throw new TechnicalException("Entitiy cannot be null");
		}
		refresh((Class<X>) entity.getClass(), entity);
	}

}
