/*
 * Maps cac_gpsversion, where each row records one version of a GPS record. It has the same data
 * columns as cac_gps, plus parent_id linking back to the base CacGps. The five-argument
 * constructor forwards sync type, transaction status, timestamp, user and base entity to
 * VersionedEntity, and CacGpsConverter calls copyVersionData right after it.
 * getBaseVersion/setBaseVersion and getParent/setParent share one field.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

@SuppressWarnings("serial")
@DatabaseTable(tableName = "cac_gpsversion")
public class CacGpsVersion extends VersionedEntity<CacGps> {
    @DatabaseField(columnName = "longitude")
    protected Double longitude;
    @DatabaseField(columnName = "latitude")
    protected Double latitude;
    @DatabaseField(columnName = "elevation")
    protected Double elevation;
    /**
     * The column type is held in the field aType, matching the naming in CacGps so the two classes
     * line up field by field.
     */
    @DatabaseField(columnName = "type")
    protected String aType;
    @DatabaseField(columnName = "is_verified")
    protected Boolean isVerified;
    @DatabaseField(columnName = "deleted_at")
    protected Date deletedAt;
    /** reference to base version entity */
    @DatabaseField(foreign = true, columnName = "parent_id")
    protected CacGps parent;

    /**
     * ORMLite calls this when it materializes a row.
     */
    public CacGpsVersion() {
        super();
    }

    /**
     * Used by CacGpsConverter, which supplies the base entity last here although convert takes it
     * first.
     */
    public CacGpsVersion(CasSyncType syncType, CasTransactionStatus status, Date updated, CasUser updater, CacGps baseEntity) {
        super(syncType, status, updated, updater, baseEntity);
    }

    @Override
    public void copyVersionData() {
    }

    @Override
    public CacGps getBaseVersion() {
        return this.parent;
    }

    @Override
    public void setBaseVersion(CacGps baseVersion) {
        // Sets the same field as setParent, so parent_id follows whichever of the two ran last.
        this.parent = baseVersion;
    }


    public Double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(Double aLongitude) {
        this.longitude = aLongitude;
    }

    public Double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(Double aLatitude) {
        this.latitude = aLatitude;
    }

    public Double getElevation() {
        return this.elevation;
    }

    public void setElevation(Double aElevation) {
        this.elevation = aElevation;
    }

    public String getAType() {
        return this.aType;
    }

    public void setAType(String aAType) {
        this.aType = aAType;
    }

    /**
     * This is a boxed Boolean. A null is kept as SQL NULL and throws NullPointerException if
     * auto-unboxed.
     */
    public Boolean getIsVerified() {
        return isVerified;
    }

    public void setIsVerified(Boolean aIsVerified) {
        isVerified = aIsVerified;
    }

    public Date getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(Date aDeletedAt) {
        deletedAt = aDeletedAt;
    }

    public CacGps getParent() {
        return parent;
    }

    public void setParent(CacGps aParent) {
        parent = aParent;
    }
}
