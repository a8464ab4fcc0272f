/*
 * Abstract base that only passes constructors through to SyncEntity, adding no columns.
 */
package com.zaldedor.cas.orm.entity.core;

import com.zaldedor.cas.orm.entity.SyncEntity;

public abstract class CoreEntity extends SyncEntity {
    
    public CoreEntity() {
    }

    public CoreEntity(Integer id) {
        super(id);
    }
    
}
