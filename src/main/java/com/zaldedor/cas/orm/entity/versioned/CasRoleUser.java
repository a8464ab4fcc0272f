/*
 * Maps one row of cas_role_user, which joins a CasUser to a CasRole through two foreign keys and
 * adds a deleted_at date. CasRoleUserConverter turns instances into CasRoleUserVersion rows.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;
import com.zaldedor.cas.orm.entity.core.CasUser;

import java.util.Date;

@DatabaseTable(tableName="cas_role_user")
public class CasRoleUser extends ServerEntity implements VBaseIfc {

	/**
	 * Both foreign fields store only the referenced row's id. A loaded row holds user and role
	 * objects with just that id set.
	 */
	@DatabaseField(columnName="user_id", foreign=true)
	protected CasUser user;

	/**
	 * Refers to a CasRole through the group_id column, read and written with getGroup and
	 * setGroup.
	 */
	@DatabaseField(columnName="group_id", foreign=true)
	protected CasRole group;

	@DatabaseField(columnName="deleted_at")
	protected Date deletedAt;

	/** 
	 * When OrmLite creates the db entry, it needs a default constructor 
	 */
	public CasRoleUser() {
		super();
	}

	public CasUser getUser() {
		return this.user;
	}

	/**
	 * Fk: CasUser
	 */
	public void setUser(CasUser aUser) {
		this.user = aUser;
	}

	public CasRole getGroup() {
		return this.group;
	}

	/**
	 * Fk: CasRole
	 */
	public void setGroup(CasRole aGroup) {
		this.group = aGroup;
	}

	public Date getDeletedAt() {
		return this.deletedAt;
	}

	public void setDeletedAt(Date aDeletedAt) {
		this.deletedAt = aDeletedAt;
	}

}
