/*
 * Adds an indexed "serverid" string column, stored as the first column, to the id-bearing base
 * entity.
 */
package com.zaldedor.cas.orm.entity;

import com.j256.ormlite.field.DatabaseField;

public class ServerEntity extends EntityId {

    public static final String COLUMN_NAME_SERVERID = "serverid";
    
    @DatabaseField(columnName=COLUMN_NAME_SERVERID, index = true, columnOrder = 1)
    protected String serverId;
    
    public ServerEntity() {
    }

    public ServerEntity(Integer id) {
        super(id);
        // The server id starts as the id's decimal text, so id 15 gives "15"; the no-arg
        // constructor leaves it null.
        this.serverId = String.valueOf(id);
    }

    /**
     * @return the serverId
     */
    public String getServerId() {
        return serverId;
    }

    /**
     * @param serverId the serverId to set
     */
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
    
}
