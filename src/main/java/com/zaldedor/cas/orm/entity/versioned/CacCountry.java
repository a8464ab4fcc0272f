/*
 * Maps one row of cac_country through ORMLite: a code, a deletion date, an international phone
 * prefix and a mobile phone format, each with a getter and setter. CacAddress and
 * CacCountryTranslation point at it through foreign columns.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;

import java.util.Date;

@DatabaseTable(tableName = "cac_country")
public class CacCountry extends ServerEntity implements VBaseIfc {

    @DatabaseField(columnName = "code")
    protected String code;

    @DatabaseField(columnName = "deleted_at")
    protected Date deletedAt;

    @DatabaseField(columnName = "phone_int_prefix")
    protected Integer phoneIntPrefix;


    @DatabaseField(columnName = "phone_format_mobile")
    protected String phoneFormatMobile;


    public CacCountry() {}

    /**
     * Creates an instance with only the id set. When it is used as a foreign value, ORMLite writes
     * just that id, so the other fields can stay null.
     */
    public CacCountry(int id) {
        super.setId(id);
    }

    public String getCode() {
        return this.code;
    }

    public void setCode(String aCode) {
        this.code = aCode;
    }

    public String getPhoneFormatMobile() {
        return phoneFormatMobile;
    }

    public void setPhoneFormatMobile(String phoneFormatMobile) {
        this.phoneFormatMobile = phoneFormatMobile;
    }

    public Date getDeletedAt() {
        return this.deletedAt;
    }

    public void setDeletedAt(Date aDeletedAt) {
        this.deletedAt = aDeletedAt;
    }

    public Integer getPhoneIntPrefix() {
        return phoneIntPrefix;
    }

    public void setPhoneIntPrefix(Integer phoneIntPrefix) {
        this.phoneIntPrefix = phoneIntPrefix;
    }
}
