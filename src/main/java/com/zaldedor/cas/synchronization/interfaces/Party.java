/*
 * Declares a person record: business id, first, middle and last name, birth date and place, a
 * culture id, a location, an Address and a deletion timestamp. It is the hub the other
 * synchronization interfaces point to. Emailaddress and Phonenumber each hold a Party, while Party
 * holds one Address, which in turn holds a Gps.
 */
package com.zaldedor.cas.synchronization.interfaces;

import com.zaldedor.cas.orm.entity.versioned.CacLocation;
import com.zaldedor.cas.orm.entity.versioned.VBaseIfc;

import java.util.Date;

/**
 * A Party holds a single Address through getAddress, but nothing here lists its email addresses or
 * phone numbers; those are reached only from their own side through getParty.
 */
public interface Party extends VBaseIfc {

	/**
	 * @return the id
	 */
	public Integer getId();

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(Integer id);

	/**
	 * @return the businessId
	 */
	public String getBusinessId();

	/**
	 * @param businessId
	 *            the businessId to set
	 */
	public void setBusinessId(String businessId);

	/**
	 * @return the firstName
	 */
	public String getFirstName();

	/**
	 * @param firstName
	 *            the firstName to set
	 */
	public void setFirstName(String firstName);

	/**
	 * @return the lastName
	 */
	public String getLastName();

	/**
	 * @param lastName
	 *            the lastName to set
	 */
	public void setLastName(String lastName);

	/**
	 * @return the middleName
	 */
	public String getMiddleName();

	/**
	 * @param middleName
	 *            the middleName to set
	 */
	public void setMiddleName(String middleName);

	/**
	 * @return the dateOfBirth
	 */
	public Date getDateOfBirth();

	/**
	 * @param dateOfBirth
	 *            the dateOfBirth to set
	 */
	public void setDateOfBirth(Date dateOfBirth);

	/**
	 * @return the placeOfBirth
	 */
	public String getPlaceOfBirth();

	/**
	 * @param placeOfBirth
	 *            the placeOfBirth to set
	 */
	public void setPlaceOfBirth(String placeOfBirth);

	/**
	 * @return the location
	 */
	public CacLocation getLocation();

	/**
	 * @param location
	 *            the location to set
	 */
	public void setLocation(CacLocation location);

	/**
	 * @return the address
	 */
	public Address getAddress();

	/**
	 * @param address
	 *            the address to set
	 */
	public void setAddress(Address address);

	/**
	 * @return the cultureId
	 */
	public String getCultureId();

	/**
	 * @param cultureId
	 *            the cultureId to set
	 */
	public void setCultureId(String cultureId);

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
