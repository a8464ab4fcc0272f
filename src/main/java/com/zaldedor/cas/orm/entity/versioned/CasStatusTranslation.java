/*
 * Maps the cas_status_translation table: name and description text in one language for a
 * CasStatus, linked through the cas_status_id foreign key, plus a deleted_at timestamp. It is a
 * VBaseIfc base entity, so CasStatusTranslationConverter can turn it into a
 * CasStatusTranslationVersion that keeps a parent_id link back here.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;

import java.util.Date;

@DatabaseTable(tableName = "cas_status_translation")
public class CasStatusTranslation	extends ServerEntity
				 implements VBaseIfc {
	
	
	/**
	 * Foreign field: ORMLite stores only the referenced CasStatus id in cas_status_id, and a
	 * loaded object holds just that id unless foreign auto-refresh is configured.
	 */
	@DatabaseField(foreign = true, columnName = "cas_status_id")
	protected CasStatus casStatus;
	
	@DatabaseField(columnName = "name")
	protected String name;
	
	@DatabaseField(columnName = "description")
	protected String description;
	
	@DatabaseField(columnName = "lang")
	protected String lang;
	
	@DatabaseField(columnName = "deleted_at")
	protected Date deletedAt;
	
	public CasStatus getCasStatus() {
		return casStatus;
	}

	public void setCasStatus(final CasStatus aCasStatus) {
		this.casStatus = aCasStatus;
	}

	public String getName() {
		return name;
	}

	public void setName(final String aName) {
		this.name = aName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String aDescription) {
		this.description = aDescription;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(final String aLang) {
		this.lang = aLang;
	}

	public Date getDeletedAt() {
		return deletedAt;
	}

	public void setDeletedAt(final Date aDeletedAt) {
		this.deletedAt = aDeletedAt;
	}

	 
	
}
