/*
 * The ORMLite mapping of cac_occupation, with a name and a deleted_at date column. DbSmopaCreator
 * registers it directly before CacOccupationVersion.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;

import java.util.Date;

/**
 * Row type for cac_occupation; its versions live in cac_occupationversion.
 */
@DatabaseTable(tableName = "cac_occupation")
public class CacOccupation extends ServerEntity implements VBaseIfc {

    @DatabaseField(columnName = "name")
    protected String name;

    @DatabaseField(columnName = "deleted_at")
    protected Date deletedAt;

    /**
     * ORMLite instantiates rows through this constructor.
     */
    public CacOccupation() {
        // Calls the no-argument constructor of ServerEntity, which ORMLite relies on when it reads
        // rows.
        super();
    }
}
