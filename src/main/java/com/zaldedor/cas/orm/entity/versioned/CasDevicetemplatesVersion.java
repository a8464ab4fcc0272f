/*
 * Holds one row of cas_devicetemplatesversion: the title, description, lang and deleted_at columns
 * of CasDevicetemplates under the same names, plus parent_id pointing back to the
 * CasDevicetemplates row the version belongs to. VersionedEntity receives the sync type,
 * transaction status, creation date and user, and CasDevicetemplatesConverter creates instances
 * through the five-argument constructor.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

@DatabaseTable(tableName="cas_devicetemplatesversion")
public class CasDevicetemplatesVersion extends VersionedEntity<CasDevicetemplates>{

	@DatabaseField(columnName="title")
	protected String title;

	@DatabaseField(columnName="description")
	protected String description;

	@DatabaseField(columnName="lang")
	protected String lang;

	@DatabaseField(columnName="deleted_at")
	protected Date deletedAt;

	/**
	 * getParent, setParent, getBaseVersion and setBaseVersion all read or write this single field.
	 * Only the referenced row's id is stored in parent_id.
	 */
	@DatabaseField(columnName="parent_id", foreign=true)
	protected CasDevicetemplates parent;

	/** 
	 * When OrmLite creates the db entry, it needs a default constructor 
	 */
	public CasDevicetemplatesVersion() {
		super();
	}

	public CasDevicetemplatesVersion(CasSyncType aSyncType, CasTransactionStatus aTransactionStatus, Date aDatecreated, CasUser aUsercreated, CasDevicetemplates aBaseEntity) {
		// Forwards the five values unchanged to VersionedEntity and assigns nothing in this class.
		super(aSyncType, aTransactionStatus, aDatecreated, aUsercreated, aBaseEntity);
	}

	public void copyVersionData() {
	}
	/**
	 * A link to the non versioned entity for the current version.
	 */
	public CasDevicetemplates getBaseVersion() {
		// Reads the same field as getParent, so the two getters always agree.
		return this.parent;
	}

	public void setBaseVersion(CasDevicetemplates baseVersion) {
		this.parent = baseVersion;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String aTitle) {
		this.title = aTitle;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String aDescription) {
		this.description = aDescription;
	}

	public String getLang() {
		return this.lang;
	}

	public void setLang(String aLang) {
		this.lang = aLang;
	}

	public Date getDeletedAt() {
		return this.deletedAt;
	}

	public void setDeletedAt(Date aDeletedAt) {
		this.deletedAt = aDeletedAt;
	}

	public CasDevicetemplates getParent() {
		return this.parent;
	}

	/**
	 * Fk: CasDevicetemplates
	 */
	public void setParent(CasDevicetemplates aParent) {
		this.parent = aParent;
	}

}
