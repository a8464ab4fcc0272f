/*
 * Maps one row of the cac_location table through ORMLite, holding a name and a deleted_at
 * timestamp. The accessors only read and assign fields.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;

import java.util.Date;

@DatabaseTable(tableName = "cac_location")
public class CacLocation extends ServerEntity implements VBaseIfc {

    @DatabaseField(columnName = "name")
    protected String name;

    @DatabaseField(columnName = "deleted_at")
    protected Date deletedAt;

    public CacLocation() {
        super();
    }

    public String getName() {
        return this.name;
    }

    public void setName(String aName) {
        this.name = aName;
    }

    /**
     * Stores the caller's Date reference, not a copy, so later changes to that object show up
     * here.
     */
    public void setDeletedAt(Date deletedAt) {
        this.deletedAt = deletedAt;
    }

    public Date getDeletedAt() {
        return this.deletedAt;
    }
}
