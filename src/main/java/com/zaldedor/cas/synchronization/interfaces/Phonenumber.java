/*
 * Declares a phone number record owned by a Party, with the number text, a default flag, a
 * category string, a country and a deletion timestamp.
 */
package com.zaldedor.cas.synchronization.interfaces;

import com.zaldedor.cas.orm.entity.versioned.CacCountry;
import com.zaldedor.cas.orm.entity.versioned.VBaseIfc;

import java.util.Date;

/**
 * Like Emailaddress it has no id accessor, but unlike it, it also carries a CacCountry.
 */
public interface Phonenumber extends VBaseIfc{

	/**
	 * Returns the owning Party, the only link from a number back to its person.
	 */
	public Party getParty();

	/**
	 * @param party the party to set
	 */
	public void setParty(Party party);

	/**
	 * @return the number
	 */
	public String getNumber();

	/**
	 * @param number the number to set
	 */
	public void setNumber(String number);

	/**
	 * @return the isDefault
	 */
	public Boolean getIsDefault();

	/**
	 * @param isDefault the isDefault to set
	 */
	public void setIsDefault(Boolean isDefault);

	/**
	 * @return the category
	 */
	public String getCategory();

	/**
	 * @param category the category to set
	 */
	public void setCategory(String category);

	/**
	 * @return the deletedAt
	 */
	public Date getDeletedAt();

	/**
	 * @param deletedAt the deletedAt to set
	 */
	public void setDeletedAt(Date deletedAt);

	/**
	 * @return the country
	 */
	public CacCountry getCountry();

	/**
	 * @param country the country to set
	 */
	public void setCountry(CacCountry country);

}
