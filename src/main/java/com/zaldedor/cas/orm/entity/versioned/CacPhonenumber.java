/*
 * Maps one row of cac_phonenumber through OrmLite and serves as the Phonenumber handed to
 * synchronization code. Each row refers to its owning CacParty and to a CacCountry by foreign key,
 * and holds the number, a category string and a default flag.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;
import com.zaldedor.cas.synchronization.interfaces.Party;
import com.zaldedor.cas.synchronization.interfaces.Phonenumber;

import java.util.Date;

@DatabaseTable(tableName="cac_phonenumber")
public class CacPhonenumber extends ServerEntity implements Phonenumber {

	@DatabaseField(columnName="party_id", foreign=true)
	protected CacParty party;

	@DatabaseField(columnName="number")
	protected String number;

	/**
	 * Boxed Boolean: it is null when the column is null or when the object came from the
	 * no-argument constructor, so unboxing it without a check can throw NullPointerException.
	 */
	@DatabaseField(columnName="isDefault")
	protected Boolean isDefault;

	@DatabaseField(columnName="category")
	protected String category;

	@DatabaseField(columnName="deleted_at")
	protected Date deletedAt;
	
	@DatabaseField(columnName="country_id", foreign=true)
	protected CacCountry country;

	/** 
	 * When OrmLite creates the db entry, it needs a default constructor 
	 */
	public CacPhonenumber() {
		super();
	}

	/**
	 * Sets the key, number, category and flag, and leaves party, country and deleted_at null. The
	 * primitive aIsDefault is boxed, so this path never leaves isDefault null.
	 */
	public CacPhonenumber(int aPk, String aNumber, boolean aIsDefault, String aCategory) {
		super(aPk);
		this.number = aNumber;
		this.isDefault = aIsDefault;
		this.category = aCategory;
	}

	public CacParty getParty() {
		return this.party;
	}

	/**
	 * Fk: CacParty
	 */
	public void setParty(Party aParty) {
		// Accepts any Party but casts it, so only a CacParty or null works, and any other
		// implementation throws ClassCastException.
		this.party = (CacParty)aParty;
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
		return deletedAt;
	}

	public void setDeletedAt(Date deleted_at) {
		this.deletedAt = deleted_at;
	}

	public CacCountry getCountry() {
		return country;
	}

	public void setCountry(CacCountry country) {
		this.country = country;
	}

}
