/*
 * Maps one row of the cac_gps table through ORMLite and exposes it through the Gps synchronization
 * interface. Coordinates and elevation are nullable Double wrappers, so a missing value is stored
 * as SQL NULL rather than zero. Every accessor just reads or assigns its field.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;
import com.zaldedor.cas.synchronization.interfaces.Gps;

import java.util.Date;

@DatabaseTable(tableName = "cac_gps")
public class CacGps extends ServerEntity implements Gps {

    @DatabaseField(columnName = "longitude")
    protected Double longitude;

    @DatabaseField(columnName = "latitude")
    protected Double latitude;

    @DatabaseField(columnName = "elevation")
    protected Double elevation;

    /**
     * The Java field aType maps to the column named type. The accessors getAType and setAType
     * follow the field name, not the column name.
     */
    @DatabaseField(columnName = "type")
    protected String aType;

    /**
     * Null, true and false can all be stored. Unboxing a null from getIsVerified into boolean
     * throws NullPointerException.
     */
    @DatabaseField(columnName = "is_verified")
    protected Boolean isVerified;

    @DatabaseField(columnName = "deleted_at")
    protected Date deletedAt;

    /**
     * ORMLite uses this no-argument constructor to create instances when reading rows.
     */
    public CacGps() {
        super();
    }

    @Override
    public Double getLongitude() {
        return this.longitude;
    }

    @Override
    public void setLongitude(Double aLongitude) {
        this.longitude = aLongitude;
    }

    @Override
    public Double getLatitude() {
        return this.latitude;
    }

    @Override
    public void setLatitude(Double aLatitude) {
        this.latitude = aLatitude;
    }

    @Override
    public Double getElevation() {
        return this.elevation;
    }

    @Override
    public void setElevation(Double aElevation) {
        this.elevation = aElevation;
    }

    @Override
    public String getAType() {
        return this.aType;
    }

    @Override
    public void setAType(String aAType) {
        this.aType = aAType;
    }

    @Override
    public Boolean getIsVerified() {
        return isVerified;
    }

    @Override
    public void setIsVerified(Boolean aIsVerified) {
        isVerified = aIsVerified;
    }

    @Override
    public Date getDeletedAt() {
        return deletedAt;
    }

    @Override
    public void setDeletedAt(Date aDeletedAt) {
        deletedAt = aDeletedAt;
    }
}
