package com.zaldedor.cas.orm.utils;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.creator.ColumnDefinition;
import com.zaldedor.cas.orm.creator.TableDefinition;
import com.zaldedor.cas.orm.db.databaseaccess.DatabaseAccessManager;
import com.zaldedor.cas.orm.entity.EntityIdIfc;
import com.zaldedor.cas.utils.test.SProfiling;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Being the only interface between the database itself and ORM, we need to have
 * a way to validate them both. That's what we do here.
 * 
 */
public class DbValidator {

	/**
	 * Only static methods, so no instances.
	 */
	private DbValidator() {

	}

	/**
	 * Read each entity and make sure it is the same in DB and ORM
	 * 
	 * @param entities
	 * @throws TechnicalException
	 */
	public static void validateRecords(EntityIdIfc... entities) throws TechnicalException {
		// All arguments are checked before the connection is closed below, so bad input never
		// touches the database state.
		if (entities == null) {
			throw new IllegalArgumentException("Arguments cannot be null");
		}
		for (EntityIdIfc entity : entities) {
			if (entity == null) {
				throw new IllegalArgumentException("Entities cannot be null");
			}
		}
		SProfiling.start("validateRecords");
		boolean success = false;
		@SuppressWarnings("rawtypes")
		EntityIdIfc currentEntity = null;
		try {
			// close connection and reinitialize access to the database
			DatabaseAccessManager.closeConnection();
			SQLiteDatabase.releaseMemory();
			DatabaseAccessManager.setContext(CASConf.getAppContext());
			DatabaseHelper helper = CASConf.getDbHelper();
			HashMap<Class<? extends EntityIdIfc>, TableDefinition> tables = DatabaseAccessManager
							.getAllTableClass();
			for (EntityIdIfc entity : entities) {
				// Kept so the catch block can name the entity that failed.
				currentEntity = entity;
				@SuppressWarnings("unchecked")
				EntityIdIfc dbEntity = helper.getSimpleDao(entity.getClass())
								.queryForId(entity.getId());
				if (dbEntity == null) {
					throw new SQLException("There is no entity: " + entity +
									" with ID=" + entity.getId() + " in database");
				}
				@SuppressWarnings("rawtypes")
				TableDefinition tableDef = tables.get(entity.getClass());
				if (tableDef == null) {
					throw new SQLException("There is table definition for entity: " + entity +
									" with ID=" + entity.getId());
				}
				for (ColumnDefinition column : tableDef.getColumns()) {
					Field field = column.getFieldReflection();
					Object a, b;
					try {
						// set field accessible to be able to get it's value
						field.setAccessible(true);
						a = field.get(entity);
						b = field.get(dbEntity);
						// Foreign columns are compared by referenced id only, so two different
						// instances pointing at the same row count as equal.
						if (column.isForeign()) {
							if (a != null) {
								a = ((EntityIdIfc) a).getId();
							}
							if (b != null) {
								b = ((EntityIdIfc) b).getId();
							}
						}
					} catch (Throwable t) {
						throw new TechnicalException(
										"Cannot get values from entity: " + entity +
														" from column: " +
														column.getColumnName(), t);
					}
					if (!equalsObjects(a, b)) {
						throw new SQLException("Object of entity: " + entity +
										" from column: " + column.getColumnName() +
										" are different. " +
										"a= " + a + " b= " + b);
					}
				}
			}
			success = true;
		} catch (Throwable e) {
			if (e instanceof TechnicalException) {
				throw (TechnicalException) e;
			}
			throw new TechnicalException(
							"Cannot read value from database. For entity: " +
											" " + currentEntity + " with ID=" +
											(currentEntity == null ? null : currentEntity.getId()),
							e);					
		}
		finally {
			// Always runs. Success is true only when every column of every entity matched.
			SProfiling.stop("validateRecords", " Success=" + success);
		}
	}

	/**
	 * Compares two objects symmetrically; both null counts as equal.
	 * 
	 * @param aa
	 * @param bb
	 * @return true if both are null or equal to each other
	 * @throws SQLException if equality is not symmetric
	 */
	@SuppressWarnings("unchecked")
	public static boolean equalsObjects(Object aa, Object bb) throws SQLException {
		// Exactly one null is unequal, so null versus 0 or "" is reported as different.
		if (aa == null && bb == null) {
			return true;
		}
		if (aa != null && bb != null) {
			boolean a = aa.equals(bb);
			boolean b = bb.equals(aa);
			// An equals that disagrees with itself in the two directions is reported as an error
			// instead of picking one answer.
			if (a != b) {
				throw new SQLException(
								"a has to be equal to b, so b also have to be equal to a is broken for a=" +
												aa + " b= " + bb);
			}
			return a;
		}
		return false;
	}
}
