/*
 * Maps cac_occupationversion, whose rows record versions of an occupation. Each row holds a name,
 * a deleted_at timestamp and parent_id, the link back to the base CacOccupation. The five-argument
 * constructor forwards sync type, transaction status, timestamp, user and base entity to
 * VersionedEntity, and CacOccupationConverter calls copyVersionData after it.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

/**
 * Versioned version of entity {@link CacOccupation}
 */
@SuppressWarnings("serial")
@DatabaseTable(tableName = "cac_occupationversion")
public class CacOccupationVersion extends VersionedEntity<CacOccupation> {
    @DatabaseField(columnName = "name")
    protected String name;
    @DatabaseField(columnName = "deleted_at")
    protected Date deletedAt;
    /** reference to base version entity */
    @DatabaseField(foreign = true, columnName = "parent_id")
    protected CacOccupation parent;

    /**
     * ORMLite calls this no-argument constructor when loading rows.
     */
    public CacOccupationVersion() {
        super();
    }

    public CacOccupationVersion(CasSyncType syncType, CasTransactionStatus status, Date updated, CasUser updater, CacOccupation baseEntity) {
        super(syncType, status, updated, updater, baseEntity);
    }

    @Override
    public void copyVersionData() {
    }

    @Override
    public CacOccupation getBaseVersion() {
        // Reads the field that setBaseVersion writes. This class has no separate getParent.
        return this.parent;
    }

    @Override
    public void setBaseVersion(CacOccupation baseVersion) {
        // Writes parent, the parent_id link.
        this.parent = baseVersion;
    }


    public String getName() {
        return this.name;
    }

    public void setName(String aName) {
        this.name = aName;
    }

    public Date getDeletedAt() {
        return this.deletedAt;
    }

    /**
     * Keeps the caller's Date reference rather than a copy.
     */
    public void setDeletedAt(Date aDeletedAt) {
        this.deletedAt = aDeletedAt;
    }

}
