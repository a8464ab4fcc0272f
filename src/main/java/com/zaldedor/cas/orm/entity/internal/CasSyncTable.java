/*
 * The ORMLite mapping of cas_synctable, whose rows DbSmopaCreator.fillDatabase inserts from
 * SYNC_TABLES. Only name and url have getters here.
 */
package com.zaldedor.cas.orm.entity.internal;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One row per synchronized table, keyed by its SyncTableId: the table name, the server URL and
 * whether the sync goes through it as core or master data.
 */
@DatabaseTable(tableName = "cas_synctable")
public class CasSyncTable extends InternalEntity {

    /**
     * Core tables sync their own rows; master tables sync the rows of "name" + "version".
     */
    public static final int TYPE_CORE = 1;
    /**
     * The two values written to the type column; rows that have neither of them hold null there.
     */
    public static final int TYPE_MASTER = 2;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "url")
    private String url;

    @DatabaseField(columnName = "type")
    private Integer type;

    /**
     * The column name contains a space, so raw SQL must quote it, as "is syncable".
     */
    @DatabaseField(columnName = "is syncable")
    private Boolean isSyncable;

    @DatabaseField(columnName = "sort")
    private Integer sort;

    public CasSyncTable() {
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
