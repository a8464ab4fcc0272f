/*
 * Maps one row of cac_business_actionsversion: it repeats the name and four flag columns of
 * cac_business_actions and adds parent_id pointing at the CacBusinessActions it versions. The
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

@DatabaseTable(tableName = "cac_business_actionsversion")
public class CacBusinessActionsVersion extends
        VersionedEntity<CacBusinessActions> {

    @DatabaseField(columnName = "name")
    protected String name;

    /**
     * Same Boolean-wrapper rule as the base entity: a NULL column reads back as null.
     */
    @DatabaseField(columnName = "is_active")
    protected Boolean isActive;

    @DatabaseField(columnName = "is_limited")
    protected Boolean isLimited;

    @DatabaseField(columnName = "req_cus_auth")
    protected Boolean reqCusAuth;

    @DatabaseField(columnName = "req_user_auth")
    protected Boolean reqUserAuth;

    /**
     * Link to the versioned entity, stored as its id; getBaseVersion and setBaseVersion read and
     * write it, and this class has no separate getParent pair.
     */
    @DatabaseField(foreign = true, columnName = "parent_id")
    protected CacBusinessActions parent;

    public CacBusinessActionsVersion() {}

    public CacBusinessActionsVersion(CasSyncType type, CasTransactionStatus status,
            Date updated, CasUser updater, CacBusinessActions baseEntity) {
        super(type, status, updated, updater, baseEntity);

    }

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

    /**
     * Called by the converter after construction; its body is empty, so it sets none of the name
     * or flag columns.
     */
    @Override
    public void copyVersionData() {
    }

    @Override
    public CacBusinessActions getBaseVersion() {
        return parent;
    }

    @Override
    public void setBaseVersion(CacBusinessActions baseVersion) {
        this.parent = baseVersion;
    }
}
