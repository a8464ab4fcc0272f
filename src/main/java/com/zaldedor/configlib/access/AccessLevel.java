/*
 * Constant names must match the read and write attributes of the xml metadata exactly, case
 * included.
 */
package com.zaldedor.configlib.access;

/**
 * Levels of access to configuration parameters, the most trusted first.
 * A level may do everything that the levels after it may do.
 */
public enum AccessLevel {
	Server, Info, License, Admin, User
}
