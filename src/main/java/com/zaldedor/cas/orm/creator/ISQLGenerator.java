/*
 * Contract for objects that render their CREATE statements for a given database name.
 */
package com.zaldedor.cas.orm.creator;

interface ISQLGenerator {
	
	public String[] getSQLCreateStatements(final String databaseName);
}
