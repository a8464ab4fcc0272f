/*
 * Maps one row of cac_countryversion, a version record of a CacCountry: it holds code, deleted_at
 * and phone_int_prefix under the base table's column names, plus parent_id pointing at the
 * country. The five-argument constructor passes type, status, date, user and base country to
 * VersionedEntity; ORMLite uses the empty one when it loads rows.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

@DatabaseTable(tableName = "cac_countryversion")
public class CacCountryVersion extends VersionedEntity<CacCountry> {

    @DatabaseField(columnName = "code")
    protected String code;

    @DatabaseField(columnName = "deleted_at")
    protected Date deletedAt;

    /**
     * Stored as the country's id; getBaseVersion/setBaseVersion and getParent/setParent both read
     * and write this field.
     */
    @DatabaseField(foreign = true, columnName = "parent_id")
    protected CacCountry parent;

    /**
     * Integer wrapper, so a NULL column reads back as null, and unboxing that to int throws
     * NullPointerException.
     */
    @DatabaseField(columnName = "phone_int_prefix")
    protected Integer phoneIntPrefix;

    public CacCountryVersion() {
    }

    public CacCountryVersion(CasSyncType type, CasTransactionStatus status, Date updated,
            CasUser updater, CacCountry baseEntity) {
        super(type, status, updated, updater, baseEntity);
    }

    /**
     * Called by CacCountryConverter.convert after construction; the empty body sets no field.
     */
    @Override
    public void copyVersionData() {
    }

    @Override
    public CacCountry getBaseVersion() {
        return parent;
    }

    @Override
    public void setBaseVersion(CacCountry baseVersion) {
        this.parent = baseVersion;
    }

    public String getCode() {
        return this.code;
    }

    public void setCode(String aCode) {
        this.code = aCode;
    }

    public Date getDeletedAt() {
        return this.deletedAt;
    }

    public void setDeletedAt(Date aDeletedAt) {
        this.deletedAt = aDeletedAt;
    }

    public CacCountry getParent() {
        return this.parent;
    }

    public void setParent(CacCountry aParent) {
        this.parent = aParent;
    }


    public Integer getPhoneIntPrefix() {
        return phoneIntPrefix;
    }

    public void setPhoneIntPrefix(Integer phoneIntPrefix) {
        this.phoneIntPrefix = phoneIntPrefix;
    }
}
