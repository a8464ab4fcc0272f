/*
 * Maps one row of cac_country_translationversion, a version record of a CacCountryTranslation: it
 * repeats cac_country_id, name and lang and adds parent_id pointing at the translation. The
 * five-argument constructor passes type, status, date, user and base entity to VersionedEntity;
 * ORMLite uses the empty one when it loads rows.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

@DatabaseTable(tableName = "cac_country_translationversion")
public class CacCountryTranslationVersion extends
        VersionedEntity<CacCountryTranslation> {

    /**
     * As in the base table, only the country's id is kept in cac_country_id.
     */
    @DatabaseField(foreign = true, columnName = "cac_country_id")
    protected CacCountry CacCountry;

    @DatabaseField(columnName = "name")
    protected String name;

    @DatabaseField(columnName = "lang")
    protected String lang;

    /**
     * Stored as the translation's id; getBaseVersion/setBaseVersion and getParent/setParent all
     * work on this one field.
     */
    @DatabaseField(foreign = true, columnName = "parent_id")
    protected CacCountryTranslation parent;

    public CacCountryTranslationVersion() {}

    public CacCountryTranslationVersion(CasSyncType type, CasTransactionStatus status,
            Date updated, CasUser updater, CacCountryTranslation baseEntity) {
        super(type, status, updated, updater, baseEntity);
    }

    /**
     * Run by CacCountryTranslationConverter.convert after construction; its empty body sets no
     * field.
     */
    @Override
    public void copyVersionData() {
    }

    @Override
    public CacCountryTranslation getBaseVersion() {
        return parent;
    }

    @Override
    public void setBaseVersion(CacCountryTranslation baseVersion) {
        this.parent = baseVersion;
    }

    public CacCountry getCacCountry() {
        return this.CacCountry;
    }

    public void setCacCountry(CacCountry aCacCountry) {
        this.CacCountry = aCacCountry;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String aName) {
        this.name = aName;
    }

    public String getLang() {
        return this.lang;
    }

    public void setLang(String aLang) {
        this.lang = aLang;
    }

    public CacCountryTranslation getParent() {
        return this.parent;
    }

    public void setParent(CacCountryTranslation aParent) {
        this.parent = aParent;
    }

}
