package com.zaldedor.cas.synchronization;

public enum SyncFrequencyValues {
	ALWAYS(1, "always"),
	TIME(2, "time"),
	TRANSACTION(3, "transaction"),
	MANUAL(4, "manual");
	
	private int id;
	private String name;
	
	private SyncFrequencyValues(int id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public int getID() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Check if current instance matches a string.
	 * 
	 * @param o a string
	 * @return
	 * <tt>true</tt> if the string is the instance name (ignoring case) or id,
	 * otherwise <tt>false</tt>
	 */
	public boolean equalsTo(String o) {
		if (o == null) {
			return false;
		}
		
		if (name.equalsIgnoreCase(o)) {
			return true;
		}
		
		// Matches only the id as plain decimal text, so "3" matches TRANSACTION but "03" does not.
		if (Integer.toString(id).equals(o)) {
			return true;
		}
		
		return false;
	}
}
