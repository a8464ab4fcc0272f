/*
 * The ORMLite mapping of cas_configuration. key, value and updated_at are text columns that
 * ORMLite sets by reflection, using the no-argument constructor.
 */
package com.zaldedor.cas.orm.entity.core;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One configuration value per key, synchronized as table 7. updated_at holds seconds since 1970
 * as text.
 */
@DatabaseTable(tableName="cas_configuration")
public class CasConfiguration extends CoreEntity {

    @DatabaseField(columnName="key")
    private String key;

    @DatabaseField(columnName="value")
    private String value;

    @DatabaseField(columnName="updated_at")
    private String updatedAt;

    public CasConfiguration() {
    }
}
