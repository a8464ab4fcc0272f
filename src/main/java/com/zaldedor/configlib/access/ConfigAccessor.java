/*
 * Ties a ConfigManager to one access level and one user id. Each read or write is checked against
 * the parameter's rules before the manager handles the stored value. A key missing from the xml
 * metadata fails with ParameterException before the database is touched.
 */
package com.zaldedor.configlib.access;

import com.zaldedor.configlib.manager.ConfigManager;
import com.zaldedor.configlib.metadata.Parameter;
import com.zaldedor.configlib.metadata.ParameterException;

/**
 * Reads and writes parameters with one access level. Values written through it
 * are stored with the user id that was current when it was made.
 */
public class ConfigAccessor {

	private final ConfigManager mManager;
	private final AccessLevel mLevel;
	/**
	 * Fixed when the accessor is made, so a later ConfigManager.setUserId does not change what
	 * this accessor writes.
	 */
	private final int mUserId;

	public ConfigAccessor(ConfigManager manager, AccessLevel level, int userId) {
		mManager = manager;
		mLevel = level;
		mUserId = userId;
	}

	/**
	 * Returns the stored value, or the default from the xml metadata when none is stored.
	 * A parameter hidden from this level cannot be read.
	 */
	public String getString(String key) throws ParameterException {
		Parameter parameter = mManager.getConfiguration().getParameter(key);
		if (parameter.isHiddenFor(mLevel)) {
			throw new ParameterException("Parameter " + key + " is hidden for access level " + mLevel);
		}
		return mManager.readValue(parameter);
	}

	public boolean isHidden(String key) throws ParameterException {
		// Like getString, this throws ParameterException for a key the metadata does not define.
		return mManager.getConfiguration().getParameter(key).isHiddenFor(mLevel);
	}

	public void set(String key, String value) throws ParameterException {
		Parameter parameter = mManager.getConfiguration().getParameter(key);
		if (!parameter.isWritableFor(mLevel)) {
			throw new ParameterException("Parameter " + key + " cannot be changed with access level " + mLevel);
		}
		mManager.writeValue(key, value, mUserId);
	}

	public void set(String key, Boolean value) throws ParameterException {
		set(key, value == null ? null : value.toString());
	}

	public void set(String key, Integer value) throws ParameterException {
		set(key, value == null ? null : value.toString());
	}
}
