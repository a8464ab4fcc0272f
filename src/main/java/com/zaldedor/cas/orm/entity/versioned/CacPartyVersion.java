/*
 * Holds one row of cac_partyversion: the CacParty columns under the same names, plus parent_id
 * pointing back to the CacParty row the version belongs to. VersionedEntity receives the sync
 * type, transaction status, creation date and creating user. CacPartyConverter creates instances
 * through the five-argument constructor and then calls copyVersionData. The getters and setters
 * map columns one to one, and the parent link can be reached under two pairs of names.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.core.CasBinary;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

@DatabaseTable(tableName="cac_partyversion")
public class CacPartyVersion extends VersionedEntity<CacParty>{

	/**
	 * Each column below has the same name as its counterpart in cac_party, so the value of a
	 * CacParty field has a like-named column here.
	 */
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
	 * The foreign fields location, address and picture store only the referenced row's id. A
	 * version loaded without refresh holds objects with just that id set.
	 */
	@DatabaseField(columnName="location_id", foreign=true)
	protected CacLocation location;

	@DatabaseField(columnName="address_id", foreign=true)
	protected CacAddress address;

	@DatabaseField(columnName="culture_id")
	protected String cultureId;

	@DatabaseField(columnName="picture_id", foreign=true)
	protected CasBinary picture;

	/**
	 * Links this version to its CacParty. getParent, setParent, getBaseVersion and setBaseVersion
	 * all read or write this one field.
	 */
	@DatabaseField(columnName="parent_id", foreign=true)
	protected CacParty parent;

	@DatabaseField(columnName="deleted_at")
	protected Date deletedAt;

	@DatabaseField(columnName="auth")
	protected String auth;

	/** 
	 * When OrmLite creates the db entry, it needs a default constructor 
	 */
	public CacPartyVersion() {
		super();
	}

	public CacPartyVersion(CasSyncType aSyncType, CasTransactionStatus aTransactionStatus, Date aDatecreated, CasUser aUsercreated, CacParty aBaseEntity) {
		// Forwards the five values unchanged to VersionedEntity and assigns nothing in this class.
		super(aSyncType, aTransactionStatus, aDatecreated, aUsercreated, aBaseEntity);
	}

	/**
	 * CacPartyConverter calls this right after the five-argument constructor and before it returns
	 * the version.
	 */
	public void copyVersionData() {
	}
	/**
	 * A link to the non versioned entity for the current version.
	 */
	public CacParty getBaseVersion() {
		// Reads the same field as getParent, so the two getters always return the same object.
		return this.parent;
	}

	public void setBaseVersion(CacParty baseVersion) {
		this.parent = baseVersion;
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

	public CacParty getParent() {
		return this.parent;
	}

	/**
	 * Fk: CacParty
	 */
	public void setParent(CacParty aParent) {
		this.parent = aParent;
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
