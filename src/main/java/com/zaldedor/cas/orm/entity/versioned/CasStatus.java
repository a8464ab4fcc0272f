/*
 * Maps the cas_status table as a base entity that versions can point to: a type string and a
 * deleted_at timestamp. VBaseIfc requires getServerId and setServerId, which this class does not
 * declare, so they come from the ServerEntity hierarchy.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;

import java.util.Date;

@DatabaseTable(tableName = "cas_status")
public class CasStatus	extends ServerEntity
				 implements VBaseIfc {
	
	
	@DatabaseField(columnName = "type")
	protected String aType;
	
	@DatabaseField(columnName = "deleted_at")
	protected Date deletedAt;
	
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

	 
	
}
