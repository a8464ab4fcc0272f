/*
 * Contract for entities that expose an Integer id through a getter and a setter.
 */
package com.zaldedor.cas.orm.entity;

public interface EntityIdIfc {

    public Integer getId();
    
    public void setId(Integer id);
    
}
