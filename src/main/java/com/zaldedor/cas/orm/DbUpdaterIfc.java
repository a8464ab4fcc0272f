package com.zaldedor.cas.orm;

import com.zaldedor.cas.log.app.exception.TechnicalException;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * This interface have to be implemented by all Database updater.
 */
public interface DbUpdaterIfc {

	/**
	 * Alter table structure when upgrade.
	 * @param database
	 * @param oldVersion
	 * @param newVersion
	 * @throws TechnicalException
	 */
	public void updateStructure(final SQLiteDatabase database, int oldVersion,
			int newVersion) throws TechnicalException;

	/**
	 * Update table content if needed.
	 * @param database
	 * @param oldVersion
	 * @param newVersion
	 * @throws TechnicalException
	 */
	public void updateContent(final SQLiteDatabase database, int oldVersion,
			int newVersion) throws TechnicalException;
}
