/*
 * Maps one row of cas_devicetemplates through OrmLite: a title, a description, a lang string and a
 * deleted_at date, each with a getter and setter. CasDevicetemplatesConverter turns instances into
 * CasDevicetemplatesVersion rows.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;

import java.util.Date;

@DatabaseTable(tableName="cas_devicetemplates")
public class CasDevicetemplates extends ServerEntity implements VBaseIfc {

	@DatabaseField(columnName="title")
	protected String title;

	@DatabaseField(columnName="description")
	protected String description;

	@DatabaseField(columnName="lang")
	protected String lang;

	@DatabaseField(columnName="deleted_at")
	protected Date deletedAt;

	/** 
	 * When OrmLite creates the db entry, it needs a default constructor 
	 */
	public CasDevicetemplates() {
		// This is the only constructor. There is no primary-key variant, so a new instance keeps
		// whatever key the no-argument ServerEntity constructor leaves until one is assigned.
		super();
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
		return deletedAt;
	}

	public void setDeletedAt(Date deleted_at) {
		this.deletedAt = deleted_at;
	}
}
