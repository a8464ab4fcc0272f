/*
 * Maps one row of cac_business_actions through ORMLite: a name plus four flags, each with a plain
 * getter and setter. CacBusinessActionsConverter turns an instance into a
 * CacBusinessActionsVersion.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;

/**
 * No constructor is declared, so Java supplies the public no-argument one that ORMLite needs to
 * build objects from rows.
 */
@DatabaseTable(tableName = "cac_business_actions")
public class CacBusinessActions extends ServerEntity implements VBaseIfc {

    @DatabaseField(columnName = "name")
    protected String name;

    /**
     * The flags are Boolean wrappers, so a NULL column reads back as null, and unboxing that to
     * boolean throws NullPointerException; check for null first.
     */
    @DatabaseField(columnName = "is_active")
    protected Boolean isActive;

    @DatabaseField(columnName = "is_limited")
    protected Boolean isLimited;

    @DatabaseField(columnName = "req_cus_auth")
    protected Boolean reqCusAuth;

    @DatabaseField(columnName = "req_user_auth")
    protected Boolean reqUserAuth;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getIsActive() {
        return this.isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public Boolean getIsLimited() {
        return this.isLimited;
    }

    public void setIsLimited(Boolean isLimited) {
        this.isLimited = isLimited;
    }

    public Boolean getReqCusAuth() {
        return this.reqCusAuth;
    }

    public void setReqCusAuth(Boolean reqCusAuth) {
        this.reqCusAuth = reqCusAuth;
    }

    public Boolean getReqUserAuth() {
        return this.reqUserAuth;
    }

    public void setReqUserAuth(Boolean reqUserAuth) {
        this.reqUserAuth = reqUserAuth;
    }
}
