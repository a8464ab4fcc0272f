/*
 * Maps the cac_emailaddressversion table, where each row records one version of an email address.
 * It has the same data columns as cac_emailaddress, plus parent_id pointing at the base row. The
 * five-argument constructor hands sync type, transaction status, timestamp, user and base entity
 * to VersionedEntity, and CacEmailaddressConverter then calls copyVersionData on the result.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

@SuppressWarnings("serial")
@DatabaseTable(tableName = "cac_emailaddressversion")
public class CacEmailaddressVersion extends VersionedEntity<CacEmailaddress> {
    @DatabaseField(foreign = true, columnName = "party_id")
    protected CacParty party;
    @DatabaseField(columnName = "email")
    protected String email;
    @DatabaseField(columnName = "isDefault")
    protected Boolean isDefault;
    @DatabaseField(columnName = "category")
    protected String category;
    @DatabaseField(columnName = "deleted_at")
    protected Date deletedAt;
    /** reference to base version entity */
    @DatabaseField(foreign = true, columnName = "parent_id")
    protected CacEmailaddress parent;

    /**
     * ORMLite needs this constructor to instantiate rows read from the table.
     */
    public CacEmailaddressVersion() {
        super();
    }

    /**
     * Used by CacEmailaddressConverter. The argument order differs from convert's, which lists the
     * base entity first.
     */
    public CacEmailaddressVersion(CasSyncType syncType, CasTransactionStatus status, Date updated, CasUser updater, CacEmailaddress baseEntity) {
        super(syncType, status, updated, updater, baseEntity);
    }

    @Override
    public void copyVersionData() {
    }

    @Override
    public CacEmailaddress getBaseVersion() {
        // Reads the same parent field as getParent, so both return the parent_id link.
        return this.parent;
    }

    @Override
    public void setBaseVersion(CacEmailaddress baseVersion) {
        this.parent = baseVersion;
    }


    public CacParty getParty() {
        return this.party;
    }

    /**
     * Takes CacParty rather than Party, so unlike CacEmailaddress.setParty no cast happens here.
     */
    public void setParty(CacParty aParty) {
        this.party = aParty;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String aEmail) {
        this.email = aEmail;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean aIsDefault) {
        isDefault = aIsDefault;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String aCategory) {
        category = aCategory;
    }

    public Date getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(Date aDeletedAt) {
        deletedAt = aDeletedAt;
    }

    public CacEmailaddress getParent() {
        return parent;
    }

    /**
     * Writes the same field as setBaseVersion, so whichever call runs last decides parent_id.
     */
    public void setParent(CacEmailaddress aParent) {
        parent = aParent;
    }
}
