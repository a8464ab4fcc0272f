package com.zaldedor.cas.orm.entity.internal;

import com.zaldedor.cas.orm.entity.EntityId;

/**
 * The models between the API Boundaries
 */
public abstract class InternalEntity extends EntityId {
	
	/**
	 * ORMLite needs this no-argument constructor to build subclasses from rows.
	 */
	public InternalEntity() {	
	}

    public InternalEntity(Integer id) {
        super(id);
    }

}
