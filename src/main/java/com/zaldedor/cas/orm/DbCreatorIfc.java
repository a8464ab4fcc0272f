package com.zaldedor.cas.orm;

import com.zaldedor.cas.log.app.exception.TechnicalException;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * This interface have to be implemented by all Database creator.
 */
public interface DbCreatorIfc {

	/**
	 * Create database structure - calls SQL create table etc.
	 * @throws TechnicalException
	 */
	public void delcareStructure() throws TechnicalException ;

	/**
	 * Fill database with default values after creation.
	 * @param database
	 * @throws TechnicalException
	 */
	public void fillDatabase(final SQLiteDatabase database) throws TechnicalException;

}
