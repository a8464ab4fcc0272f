/*
 * Maps one postal address row of the cac_address table through ORMLite, with each annotated field
 * bound to the column named in its annotation and the country and GPS point held as foreign
 * references. It exposes plain get/set pairs through the Address interface, so code written
 * against that interface reads and writes these columns directly. CacAddressConverter turns an
 * instance into a CacAddressVersion row that points back to it.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;
import com.zaldedor.cas.synchronization.interfaces.Address;
import com.zaldedor.cas.synchronization.interfaces.Gps;

import java.util.Date;

@DatabaseTable(tableName = "cac_address")
public class CacAddress extends ServerEntity implements VBaseIfc, Address {

    @DatabaseField(columnName = "adressline_one")
    protected String adresslineOne;

    @DatabaseField(columnName = "adressline_two")
    protected String adresslineTwo;

    @DatabaseField(columnName = "city")
    protected String city;

    @DatabaseField(columnName = "state")
    protected String state;

    /**
     * Foreign field: only the country's id is written to country_id, and unless the entity is
     * refreshed, a loaded address holds a CacCountry with just its id set.
     */
    @DatabaseField(foreign = true, columnName = "country_id")
    protected CacCountry country;

    /**
     * Stored the same way as country, as the id of the point in gps_id.
     */
    @DatabaseField(foreign = true, columnName = "gps_id")
    protected CacGps gps;

    @DatabaseField(columnName = "zipcode")
    protected String zipcode;

    /**
     * Null until set; no code in this class reads it.
     */
    @DatabaseField(columnName = "deleted_at")
    protected Date deletedAt;

    @Override
    public String getAdresslineOne() {
        return this.adresslineOne;
    }

    @Override
    public void setAdresslineOne(String aAdresslineOne) {
        this.adresslineOne = aAdresslineOne;
    }

    @Override
    public String getAdresslineTwo() {
        return this.adresslineTwo;
    }

    @Override
    public void setAdresslineTwo(String aAdresslineTwo) {
        this.adresslineTwo = aAdresslineTwo;
    }

    @Override
    public String getCity() {
        return this.city;
    }

    @Override
    public void setCity(String aCity) {
        this.city = aCity;
    }

    @Override
    public String getState() {
        return this.state;
    }

    @Override
    public void setState(String aState) {
        this.state = aState;
    }

    @Override
    public CacCountry getCountry() {
        return this.country;
    }

    @Override
    public void setCountry(CacCountry aCountry) {
        this.country = aCountry;
    }

    @Override
    public CacGps getGps() {
        return this.gps;
    }

    /**
     * Takes the interface type Gps but keeps a CacGps, so passing any other Gps implementation
     * throws ClassCastException, while null passes the cast and clears the reference.
     */
    @Override
    public void setGps(Gps aGps) {
        this.gps = (CacGps) aGps;
    }

    @Override
    public String getZipcode() {
        return this.zipcode;
    }

    @Override
    public void setZipcode(String aZipcode) {
        this.zipcode = aZipcode;
    }

    @Override
    public Date getDeletedAt() {
        return this.deletedAt;
    }

    @Override
    public void setDeletedAt(Date aDeletedAt) {
        this.deletedAt = aDeletedAt;
    }

}
