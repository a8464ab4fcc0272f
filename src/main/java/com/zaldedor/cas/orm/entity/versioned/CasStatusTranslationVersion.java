/*
 * Maps one stored version of a status translation to cas_status_translationversion. It repeats the
 * base table's columns (cas_status_id, name, description, lang, deleted_at) and adds parent_id,
 * which points back to the CasStatusTranslation it was made from. getBaseVersion/setBaseVersion
 * and getParent/setParent share the single parent field. The VersionedEntity constructor sets that
 * field and takes its server id from it.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

@DatabaseTable(tableName = "cas_status_translationversion")
public class CasStatusTranslationVersion extends VersionedEntity< CasStatusTranslation> {
	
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
	
	@DatabaseField(foreign = true, columnName = "parent_id")
	protected CasStatusTranslation parent;
	
	/**
	 * Used by ORMLite when loading rows; every field, including parent, starts null.
	 */
	public CasStatusTranslationVersion() {}

	public CasStatusTranslationVersion(CasSyncType type,
			CasTransactionStatus status, Date updated, CasUser updater,
			CasStatusTranslation baseEntity) {
		super(type, status, updated, updater, baseEntity);
	}

	@Override
	public void copyVersionData() {
					}
	
	/**
	 * Implements VersionIfc.getBaseVersion by returning the parent_id reference, so it always
	 * equals getParent().
	 */
	@Override
	public CasStatusTranslation getBaseVersion() {
		return parent;
	}
	
	/**
	 * Called by the VersionedEntity constructor, which at once reads the value back through
	 * getBaseVersion to copy the server id.
	 */
	@Override
	public void setBaseVersion(final CasStatusTranslation baseVersion) {
		this.parent = baseVersion;

	}
	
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

	public CasStatusTranslation getParent() {
		return parent;
	}

	public void setParent(final CasStatusTranslation aParent) {
		this.parent = aParent;
	}

	 
	
}
