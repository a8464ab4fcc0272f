/*
 * Maps a stored version of a CasStatus to cas_statusversion. It repeats the type and deleted_at
 * columns and adds a parent_id foreign key to the status it came from. The parent field backs both
 * the base-version accessors and getParent/setParent, and CasStatusConverter creates instances
 * through the five-argument constructor.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

@DatabaseTable(tableName = "cas_statusversion")
public class CasStatusVersion extends VersionedEntity< CasStatus> {
	
	@DatabaseField(columnName = "type")
	protected String aType;
	
	@DatabaseField(columnName = "deleted_at")
	protected Date deletedAt;
	
	/**
	 * Stored as the base CasStatus id only. The VersionedEntity constructor sets it and then takes
	 * the server id from it, so it must be non-null there.
	 */
	@DatabaseField(foreign = true, columnName = "parent_id")
	protected CasStatus parent;
	
	public CasStatusVersion() {}

	public CasStatusVersion(CasSyncType type,
			CasTransactionStatus status, Date updated, CasUser updater,
			CasStatus baseEntity) {
		super(type, status, updated, updater, baseEntity);
	}

	@Override
	public void copyVersionData() {
					}
	
	@Override
	public CasStatus getBaseVersion() {
		return parent;
	}
	
	@Override
	public void setBaseVersion(final CasStatus baseVersion) {
		this.parent = baseVersion;

	}
	
	public String getAType() {
		return aType;
	}

	public void setAType(final String aAType) {
		this.aType = aAType;
	}

	public Date getDeletedAt() {
		return deletedAt;
	}

	public void setDeletedAt(final Date aDeletedAt) {
		this.deletedAt = aDeletedAt;
	}

	public CasStatus getParent() {
		return parent;
	}

	public void setParent(final CasStatus aParent) {
		this.parent = aParent;
	}

	 
	
}
