/*
 * Declares a geographic position record with longitude, latitude and elevation as Double values, a
 * type string, a verification flag, an id and a deletion timestamp; Address refers to it through
 * getGps.
 */
package com.zaldedor.cas.synchronization.interfaces;

import com.zaldedor.cas.orm.entity.versioned.VBaseIfc;

import java.util.Date;

/**
 * The boxed Double and Boolean types let each value be absent as null, which primitive types would
 * not allow.
 */
public interface Gps extends VBaseIfc {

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
	 * @return the longitude
	 */
	public Double getLongitude();

	/**
	 * @param longitude
	 *            the longitude to set
	 */
	public void setLongitude(Double longitude);

	/**
	 * @return the latitude
	 */
	public Double getLatitude();

	/**
	 * @param latitude
	 *            the latitude to set
	 */
	public void setLatitude(Double latitude);

	/**
	 * @return the elevation
	 */
	public Double getElevation();

	/**
	 * @param elevation
	 *            the elevation to set
	 */
	public void setElevation(Double elevation);

	/**
	 * @return the aType
	 */
	public String getAType();

	/**
	 * @param aType
	 *            the aType to set
	 */
	public void setAType(String aType);

	/**
	 * @return the isVerified
	 */
	public Boolean getIsVerified();

	/**
	 * @param isVerified
	 *            the isVerified to set
	 */
	public void setIsVerified(Boolean isVerified);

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
