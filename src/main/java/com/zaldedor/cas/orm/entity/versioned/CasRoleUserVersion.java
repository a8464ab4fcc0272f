/*
 * Holds one row of cas_role_userversion: the user, group and deleted_at columns of CasRoleUser,
 * plus parent_id pointing back to the CasRoleUser row the version belongs to. VersionedEntity
 * receives the sync type, transaction status, creation date and user, and CasRoleUserConverter
 * creates instances through the five-argument constructor.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

@DatabaseTable(tableName="cas_role_userversion")
public class CasRoleUserVersion extends VersionedEntity<CasRoleUser>{

	/**
	 * In this table the user foreign key is stored in cas_role_user_user_id, not in user_id as in
	 * cas_role_user, so any query or schema change must use that column name here.
	 */
	@DatabaseField(columnName="cas_role_user_user_id", foreign=true)
	protected CasUser user;

	@DatabaseField(columnName="group_id", foreign=true)
	protected CasRole group;

	@DatabaseField(columnName="deleted_at")
	protected Date deletedAt;

	/**
	 * getParent, setParent, getBaseVersion and setBaseVersion all read or write this one field.
	 */
	@DatabaseField(columnName="parent_id", foreign=true)
	protected CasRoleUser parent;

	/** 
	 * When OrmLite creates the db entry, it needs a default constructor 
	 */
	public CasRoleUserVersion() {
		super();
	}

	public CasRoleUserVersion(CasSyncType aSyncType, CasTransactionStatus aTransactionStatus, Date aDatecreated, CasUser aUsercreated, CasRoleUser aBaseEntity) {
		// Forwards the five values unchanged to VersionedEntity and assigns nothing in this class.
		super(aSyncType, aTransactionStatus, aDatecreated, aUsercreated, aBaseEntity);
	}

	public void copyVersionData() {
	}
	/**
	 * A link to the non versioned entity for the current version.
	 */
	public CasRoleUser getBaseVersion() {
		return this.parent;
	}

	public void setBaseVersion(CasRoleUser baseVersion) {
		this.parent = baseVersion;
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

	public CasRoleUser getParent() {
		return this.parent;
	}

	/**
	 * Fk: CasRoleUser
	 */
	public void setParent(CasRoleUser aParent) {
		this.parent = aParent;
	}

}
