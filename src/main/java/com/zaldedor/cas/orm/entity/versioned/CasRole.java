/*
 * Maps one row of cas_role through OrmLite: a name and a deleted_at date. CasRoleUser refers to
 * it, and CasRoleConverter turns instances into CasRoleVersion rows.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;

import java.util.Date;

@DatabaseTable(tableName="cas_role")
public class CasRole extends ServerEntity implements VBaseIfc {

	@DatabaseField(columnName="name")
	protected String name;

	/**
	 * A nullable date column that changes only through setDeletedAt.
	 */
	@DatabaseField(columnName="deleted_at")
	protected Date deletedAt;

	/** 
	 * When OrmLite creates the db entry, it needs a default constructor 
	 */
	public CasRole() {
		super();
	}

	public String getName() {
		return this.name;
	}

	public void setName(String aName) {
		this.name = aName;
	}

	public void setDeletedAt(Date date) {
		this.deletedAt = date;
	}

	public Date getDeletedAt() {
		return deletedAt;
	}
}
