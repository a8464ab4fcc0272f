/*
 * Holds one row of cac_phonenumberversion: the CacPhonenumber columns under the same names, plus
 * parent_id pointing back to the CacPhonenumber row the version belongs to. VersionedEntity
 * receives the sync type, transaction status, creation date and user. CacPhonenumberConverter
 * builds instances through the five-argument constructor and then calls copyVersionData.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

@DatabaseTable(tableName="cac_phonenumberversion")
public class CacPhonenumberVersion extends VersionedEntity<CacPhonenumber>{

	/**
	 * The foreign fields party and country store only the referenced row's id. A version loaded by
	 * a query holds objects with just that id set.
	 */
	@DatabaseField(columnName="party_id", foreign=true)
	protected CacParty party;

	@DatabaseField(columnName="number")
	protected String number;

	@DatabaseField(columnName="isDefault")
	protected Boolean isDefault;

	@DatabaseField(columnName="category")
	protected String category;

	@DatabaseField(columnName="deleted_at")
	protected Date deletedAt;

	/**
	 * The only parent link: getParent, setParent, getBaseVersion and setBaseVersion all read or
	 * write this field.
	 */
	@DatabaseField(columnName="parent_id", foreign=true)
	protected CacPhonenumber parent;
	
	@DatabaseField(columnName="country_id", foreign=true)
	protected CacCountry country;

	public CacCountry getCountry() {
		return country;
	}

	public void setCountry(CacCountry country) {
		this.country = country;
	}

	/** 
	 * When OrmLite creates the db entry, it needs a default constructor 
	 */
	public CacPhonenumberVersion() {
		super();
	}

	public CacPhonenumberVersion(CasSyncType aSyncType, CasTransactionStatus aTransactionStatus, Date aDatecreated, CasUser aUsercreated, CacPhonenumber aBaseEntity) {
		// Passes the values to VersionedEntity in the order received and assigns no field of this
		// class.
		super(aSyncType, aTransactionStatus, aDatecreated, aUsercreated, aBaseEntity);
	}

	public void copyVersionData() {
	}
	/**
	 * A link to the non versioned entity for the current version.
	 */
	public CacPhonenumber getBaseVersion() {
		return this.parent;
	}

	public void setBaseVersion(CacPhonenumber baseVersion) {
		this.parent = baseVersion;
	}

	public CacParty getParty() {
		return this.party;
	}

	/**
	 * Fk: CacParty
	 */
	public void setParty(CacParty aParty) {
		// Takes a CacParty directly, unlike CacPhonenumber.setParty, which accepts any Party and
		// casts it.
		this.party = aParty;
	}

	public String getNumber() {
		return this.number;
	}

	public void setNumber(String aNumber) {
		this.number = aNumber;
	}

	public Boolean getIsDefault() {
		return this.isDefault;
	}

	public void setIsDefault(Boolean aIsDefault) {
		this.isDefault = aIsDefault;
	}

	public String getCategory() {
		return this.category;
	}

	public void setCategory(String aCategory) {
		this.category = aCategory;
	}

	public Date getDeletedAt() {
		return this.deletedAt;
	}

	public void setDeletedAt(Date aDeletedAt) {
		this.deletedAt = aDeletedAt;
	}

	public CacPhonenumber getParent() {
		return this.parent;
	}

	/**
	 * Fk: CacPhonenumber
	 */
	public void setParent(CacPhonenumber aParent) {
		this.parent = aParent;
	}

}
