/*
 * The base entity holding the integer id column. ORMLite generates the id on insert when it is
 * unset, and inserts an id that was set beforehand as given.
 */
package com.zaldedor.cas.orm.entity;

import java.io.Serializable;

import com.j256.ormlite.field.DatabaseField;

/**
 * Base of every entity: the generated integer id.
 */
public class EntityId implements EntityIdIfc, Serializable {

    private static final long serialVersionUID = 1L;

    public static final String COLUMN_NAME_ID = "id";

    @DatabaseField(columnName = COLUMN_NAME_ID, generatedId = true, allowGeneratedIdInsert = true, columnOrder = 0)
    protected Integer id;

    public EntityId() {
    }

    public EntityId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
