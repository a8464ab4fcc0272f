/*
 * Maps one row of the cac_party table through OrmLite, with a getter and setter for every column,
 * and serves as the Party object handed to synchronization code. Three columns are foreign keys,
 * to a location, an address and a picture; the rest are strings and dates. CacPartyVersion mirrors
 * these columns in cac_partyversion, and CacPartyConverter builds such version rows from an
 * instance of this class.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;
import com.zaldedor.cas.orm.entity.core.CasBinary;
import com.zaldedor.cas.synchronization.interfaces.Address;
import com.zaldedor.cas.synchronization.interfaces.Party;

import java.util.Date;

@DatabaseTable(tableName="cac_party")
public class CacParty extends ServerEntity implements VBaseIfc, Party {

	@DatabaseField(columnName="business_id")
	protected String businessId;

	@DatabaseField(columnName="first_name")
	protected String firstName;

	@DatabaseField(columnName="last_name")
	protected String lastName;

	@DatabaseField(columnName="middle_name")
	protected String middleName;

	@DatabaseField(columnName="date_of_birth")
	protected Date dateOfBirth;

	@DatabaseField(columnName="place_of_birth")
	protected String placeOfBirth;

	/**
	 * As a foreign field, location_id stores only the referenced CacLocation's id. A party loaded
	 * by a query without auto-refresh holds a location object with only that id set, so other
	 * location columns need a refresh through its own DAO.
	 */
	@DatabaseField(columnName="location_id", foreign=true)
	protected CacLocation location;

	@DatabaseField(columnName="address_id", foreign=true)
	protected CacAddress address;

	@DatabaseField(columnName="culture_id")
	protected String cultureId;

	@DatabaseField(columnName="picture_id", foreign=true)
	protected CasBinary picture;

	@DatabaseField(columnName="deleted_at")
	protected Date deletedAt;

	@DatabaseField(columnName="auth")
	protected String auth;

	/** 
	 * When OrmLite creates the db entry, it needs a default constructor 
	 */
	public CacParty() {
		// OrmLite calls this no-argument constructor and then fills the column fields by
		// reflection, so it must stay public and must not depend on any of those fields.
		super();
	}

	public CacParty(int aPk) {
		// Passes the given primary key to ServerEntity and sets no column here.
		super(aPk);
	}

	public String getBusinessId() {
		return this.businessId;
	}

	public void setBusinessId(String aBusinessId) {
		this.businessId = aBusinessId;
	}

	public String getFirstName() {
		return this.firstName;
	}

	public void setFirstName(String aFirstName) {
		this.firstName = aFirstName;
	}

	public String getLastName() {
		return this.lastName;
	}

	public void setLastName(String aLastName) {
		this.lastName = aLastName;
	}

	public String getMiddleName() {
		return this.middleName;
	}

	public void setMiddleName(String aMiddleName) {
		this.middleName = aMiddleName;
	}

	public Date getDateOfBirth() {
		return this.dateOfBirth;
	}

	public void setDateOfBirth(Date aDateOfBirth) {
		this.dateOfBirth = aDateOfBirth;
	}

	public String getPlaceOfBirth() {
		return this.placeOfBirth;
	}

	public void setPlaceOfBirth(String aPlaceOfBirth) {
		this.placeOfBirth = aPlaceOfBirth;
	}

	public CacLocation getLocation() {
		return this.location;
	}

	/**
	 * Fk: CacLocation
	 */
	public void setLocation(CacLocation aLocation) {
		this.location = aLocation;
	}

	public CacAddress getAddress() {
		return this.address;
	}

	/**
	 * Fk: CacAddress
	 */
	public void setAddress(CacAddress aAddress) {
		this.address = aAddress;
	}

	public String getCultureId() {
		return this.cultureId;
	}

	public void setCultureId(String aCultureId) {
		this.cultureId = aCultureId;
	}

	public CasBinary getPicture() {
		return this.picture;
	}

	/**
	 * Fk: CasBinary
	 */
	public void setPicture(CasBinary aPicture) {
		this.picture = aPicture;
	}

	/**
	 * Fk: CacAddress
	 */
	public void setAddress(Address aAddress) {
		// Lets code that holds only an Address set the address. The argument must be a CacAddress
		// or null, because any other Address implementation makes the cast throw
		// ClassCastException. When the argument's static type is CacAddress, Java picks the
		// overload above instead.
		this.address =(CacAddress) aAddress;
	}

	public Date getDeletedAt() {
		return deletedAt;
	}

	public void setDeletedAt(Date deleted_at) {
		this.deletedAt = deleted_at;
	}

	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

}
