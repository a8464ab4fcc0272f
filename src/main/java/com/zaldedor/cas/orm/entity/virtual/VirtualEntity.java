package com.zaldedor.cas.orm.entity.virtual;

import com.zaldedor.cas.orm.entity.ServerEntity;

/**
 * A Virtual Entity does not reside in a local DB.
 */
public abstract class VirtualEntity extends ServerEntity {

}
