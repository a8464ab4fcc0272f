/*
 * Maps a stored version of a role to the cas_roleversion table: a name column plus a parent_id
 * foreign key. The parent field backs both pairs of accessors, getBaseVersion/setBaseVersion and
 * getParent/setParent, so the VersionedEntity constructor fills it from its base argument.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

@DatabaseTable(tableName = "cas_roleversion")
public class CasRoleVersion extends VersionedEntity< CasRole> {
	
	@DatabaseField(columnName = "name")
	protected String name;
	
	@DatabaseField(foreign = true, columnName = "parent_id")
	protected CasRole parent;
	
	/**
	 * No-argument constructor, which ORMLite needs to build objects from rows it reads; parent
	 * starts null.
	 */
	public CasRoleVersion() {}

	public CasRoleVersion(CasSyncType type,
			CasTransactionStatus status, Date updated, CasUser updater,
			CasRole baseEntity) {
		super(type, status, updated, updater, baseEntity);
	}

	@Override
	public void copyVersionData() {
					}
	
	@Override
	public CasRole getBaseVersion() {
		return parent;
	}
	
	@Override
	public void setBaseVersion(final CasRole baseVersion) {
		this.parent = baseVersion;

	}
	
	public String getName() {
		return name;
	}

	public void setName(final String aName) {
		this.name = aName;
	}

	public CasRole getParent() {
		return parent;
	}

	public void setParent(final CasRole aParent) {
		this.parent = aParent;
	}

	 
	
}
