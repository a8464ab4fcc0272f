/*
 * Declares an email address record owned by a Party, with the address text, a default flag, a
 * category string and a deletion timestamp.
 */
package com.zaldedor.cas.synchronization.interfaces;

import com.zaldedor.cas.orm.entity.versioned.VBaseIfc;

import java.util.Date;

/**
 * Unlike Address and Gps, it exposes no id accessor and is tied to its owner only through
 * getParty.
 */
public interface Emailaddress extends VBaseIfc {

	/**
	 * @return the party
	 */
	public Party getParty();

	/**
	 * @param party
	 *            the party to set
	 */
	public void setParty(Party party);

	/**
	 * @return the email
	 */
	public String getEmail();

	/**
	 * @param email
	 *            the email to set
	 */
	public void setEmail(String email);

	/**
	 * @return the isDefault
	 */
	public Boolean getIsDefault();

	/**
	 * @param isDefault
	 *            the isDefault to set
	 */
	public void setIsDefault(Boolean isDefault);

	/**
	 * @return the category
	 */
	public String getCategory();

	/**
	 * @param category
	 *            the category to set
	 */
	public void setCategory(String category);

	/**
	 * @return the deletedAt
	 */
	public Date getDeletedAt();

	/**
	 * @param deletedAt
	 *            the deletedAt to set
	 */
	public void setDeletedAt(Date deletedAt);
}
