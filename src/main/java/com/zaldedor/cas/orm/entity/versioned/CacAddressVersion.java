/*
 * Maps one row of cac_addressversion, a version record of a CacAddress: it repeats the address
 * columns under the same names and adds parent_id, a foreign reference to the address it belongs
 * to. The five-argument constructor hands sync type, status, date, user and base entity to
 * VersionedEntity. ORMLite uses the no-argument constructor when it builds objects from query
 * results.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

@DatabaseTable(tableName = "cac_addressversion")
public class CacAddressVersion extends VersionedEntity<CacAddress> {

    public CacAddressVersion() {}

    public CacAddressVersion(CasSyncType type, CasTransactionStatus status,
            Date updated, CasUser updater, CacAddress baseEntity) {
        super(type, status, updated, updater, baseEntity);
    }

    /**
     * Run by CacAddressConverter.convert right after the five-argument constructor, before the
     * version is returned; the body is empty, so it sets none of the address fields.
     */
    @Override
    public void copyVersionData() {
    }

    @DatabaseField(columnName = "adressline_one")
    protected String adresslineOne;

    @DatabaseField(columnName = "adressline_two")
    protected String adresslineTwo;

    @DatabaseField(columnName = "city")
    protected String city;

    @DatabaseField(columnName = "state")
    protected String state;

    @DatabaseField(foreign = true, columnName = "country_id")
    protected CacCountry country;

    @DatabaseField(foreign = true, columnName = "gps_id")
    protected CacGps gps;

    @DatabaseField(columnName = "zipcode")
    protected String zipcode;

    @DatabaseField(columnName = "deleted_at")
    protected Date deletedAt;

    /**
     * Link to the owning address, written as its id in parent_id; getBaseVersion/setBaseVersion
     * and getParent/setParent all read or write this one field.
     */
    @DatabaseField(foreign = true, columnName = "parent_id")
    protected CacAddress parent;

    @Override
    public CacAddress getBaseVersion() {
        return parent;
    }

    @Override
    public void setBaseVersion(CacAddress baseVersion) {
        this.parent = baseVersion;
    }

    public String getAdresslineOne() {
        return this.adresslineOne;
    }

    public void setAdresslineOne(String aAdresslineOne) {
        this.adresslineOne = aAdresslineOne;
    }

    public String getAdresslineTwo() {
        return this.adresslineTwo;
    }

    public void setAdresslineTwo(String aAdresslineTwo) {
        this.adresslineTwo = aAdresslineTwo;
    }

    public String getCity() {
        return this.city;
    }

    public void setCity(String aCity) {
        this.city = aCity;
    }

    public String getState() {
        return this.state;
    }

    public void setState(String aState) {
        this.state = aState;
    }

    public CacCountry getCountry() {
        return this.country;
    }

    public void setCountry(CacCountry aCountry) {
        this.country = aCountry;
    }

    public CacGps getGps() {
        return this.gps;
    }

    /**
     * Unlike CacAddress.setGps, this takes CacGps directly, so no cast happens.
     */
    public void setGps(CacGps aGps) {
        this.gps = aGps;
    }

    public String getZipcode() {
        return this.zipcode;
    }

    public void setZipcode(String aZipcode) {
        this.zipcode = aZipcode;
    }

    public Date getDeletedAt() {
        return this.deletedAt;
    }

    public void setDeletedAt(Date aDeletedAt) {
        this.deletedAt = aDeletedAt;
    }

    public CacAddress getParent() {
        return this.parent;
    }

    public void setParent(CacAddress aParent) {
        this.parent = aParent;
    }

}
