/*
 * Keeps one parameter's key, default value and read and write levels, and answers the visibility
 * and write checks by comparing AccessLevel ordinals, where a larger ordinal means less trusted.
 */
package com.zaldedor.configlib.metadata;

import com.zaldedor.configlib.access.AccessLevel;

/**
 * One parameter of the xml metadata: its key, default value and the least
 * trusted access levels that may read (see) and write it.
 */
public class Parameter {

	private final String mKey;
	private final String mDefaultValue;
	private final AccessLevel mRead;
	private final AccessLevel mWrite;

	public Parameter(String key, String defaultValue, AccessLevel read, AccessLevel write) {
		mKey = key;
		mDefaultValue = defaultValue;
		mRead = read;
		mWrite = write;
	}

	public String getKey() {
		return mKey;
	}

	public String getDefaultValue() {
		return mDefaultValue;
	}

	/**
	 * A parameter is hidden from every level less trusted than its read level.
	 */
	public boolean isHiddenFor(AccessLevel level) {
		return level.ordinal() > mRead.ordinal();
	}

	public boolean isWritableFor(AccessLevel level) {
		// A level may write when its ordinal is at most the write level's: with write at ordinal
		// 1, ordinals 0 and 1 may write and ordinal 2 may not.
		return level.ordinal() <= mWrite.ordinal();
	}
}
