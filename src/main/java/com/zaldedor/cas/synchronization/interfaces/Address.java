/*
 * Declares the properties of a synchronizable postal address: two address lines, city, state, zip
 * code, a country entity, a linked Gps record, an id and a deletion timestamp. Because it extends
 * VBaseIfc, Party can hold an Address through the same versioned base contract that the other
 * synchronization interfaces use.
 */
package com.zaldedor.cas.synchronization.interfaces;

import com.zaldedor.cas.orm.entity.versioned.CacCountry;
import com.zaldedor.cas.orm.entity.versioned.VBaseIfc;

import java.util.Date;

/**
 * Only accessors are declared, so any rule on which fields may be null, or on how the Gps link is
 * kept, belongs to the implementing class.
 */
public interface Address extends VBaseIfc {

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
	 * @return the adresslineOne
	 */
	public String getAdresslineOne();

	/**
	 * @param adresslineOne
	 *            the adresslineOne to set
	 */
	public void setAdresslineOne(String adresslineOne);

	/**
	 * @return the adresslineTwo
	 */
	public String getAdresslineTwo();

	/**
	 * @param adresslineTwo
	 *            the adresslineTwo to set
	 */
	public void setAdresslineTwo(String adresslineTwo);

	/**
	 * @return the city
	 */
	public String getCity();

	/**
	 * @param city
	 *            the city to set
	 */
	public void setCity(String city);

	/**
	 * @return the state
	 */
	public String getState();

	/**
	 * @param state
	 *            the state to set
	 */
	public void setState(String state);

	/**
	 * @return the country
	 */
	public CacCountry getCountry();

	/**
	 * @param country
	 *            the country to set
	 */
	public void setCountry(CacCountry country);

	/**
	 * @return the gps
	 */
	public Gps getGps();

	/**
	 * @param gps
	 *            the gps to set
	 */
	public void setGps(Gps gps);

	/**
	 * @return the zipcode
	 */
	public String getZipcode();

	/**
	 * @param zipcode
	 *            the zipcode to set
	 */
	public void setZipcode(String zipcode);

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
