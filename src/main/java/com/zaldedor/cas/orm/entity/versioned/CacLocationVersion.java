/*
 * Maps cac_locationversion, a table of recorded versions of a location. It holds a name column and
 * parent_id, the link back to the base CacLocation. VersionedEntity receives sync type, status,
 * timestamp and user from the five-argument constructor, which CacLocationConverter calls before
 * copyVersionData.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

@SuppressWarnings("serial")
@DatabaseTable(tableName = "cac_locationversion")
public class CacLocationVersion extends VersionedEntity<CacLocation> {
    @DatabaseField(columnName = "name")
    protected String name;
    /** reference to base version entity */
    @DatabaseField(foreign = true, columnName = "parent_id")
    protected CacLocation parent;

    /**
     * ORMLite needs this no-argument constructor to load rows.
     */
    public CacLocationVersion() {
        super();
    }

    public CacLocationVersion(CasSyncType syncType, CasTransactionStatus status, Date updated, CasUser updater, CacLocation baseEntity) {
        super(syncType, status, updated, updater, baseEntity);
    }

    @Override
    public void copyVersionData() {
    }

    @Override
    public CacLocation getBaseVersion() {
        // Returns the same parent field as getParent.
        return this.parent;
    }

    @Override
    public void setBaseVersion(CacLocation baseVersion) {
        this.parent = baseVersion;
    }


    public String getName() {
        return this.name;
    }

    public void setName(String aName) {
        this.name = aName;
    }

    public CacLocation getParent() {
        return parent;
    }

    /**
     * Writes the field that setBaseVersion also writes, so the last call decides parent_id.
     */
    public void setParent(CacLocation aParent) {
        parent = aParent;
    }
}
