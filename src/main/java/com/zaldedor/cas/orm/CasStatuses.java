/*
 * Holds a status code as a string constant shared across the ORM code.
 */
package com.zaldedor.cas.orm;

public class CasStatuses {
	public static final String CORE_STATUS_MESSAGE_PENDING = "107";
}
