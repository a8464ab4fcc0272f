/*
 * Maps one row of cac_country_translation: a name and a lang value tied to a CacCountry through
 * the cac_country_id column.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;

@DatabaseTable(tableName = "cac_country_translation")
public class CacCountryTranslation extends ServerEntity implements VBaseIfc {

    /**
     * Only the country's id is stored in cac_country_id. The field has the same name as its type,
     * and where an expression is expected, Java resolves that name to the field.
     */
    @DatabaseField(foreign = true, columnName = "cac_country_id")
    protected CacCountry CacCountry;

    @DatabaseField(columnName = "name")
    protected String name;

    @DatabaseField(columnName = "lang")
    protected String lang;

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

}
