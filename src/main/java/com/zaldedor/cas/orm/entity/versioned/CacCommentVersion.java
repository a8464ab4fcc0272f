/*
 * Maps one row of cac_commentversion, a version record of a CacComment: it repeats the comment's
 * columns under the same names and adds parent_id, a foreign reference to the comment. The
 * five-argument constructor passes type, status, date, user and base comment to VersionedEntity;
 * ORMLite uses the no-argument one when it loads rows.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;

import java.util.Date;

@DatabaseTable(tableName = "cac_commentversion")
public class CacCommentVersion extends VersionedEntity<CacComment> {

    @DatabaseField(columnName = "content")
    protected String content;

    @DatabaseField(columnName = "atype")
    protected String aType;

    /**
     * createdBy and createdAt are this row's own columns, separate from the date and user handed
     * to the constructor, which go to VersionedEntity.
     */
    @DatabaseField(columnName = "created_by")
    protected String createdBy;

    @DatabaseField(columnName = "created_at")
    protected Date createdAt;

    @DatabaseField(columnName = "deleted_at")
    protected Date deletedAt;

    /**
     * Stored as the comment's id; getBaseVersion/setBaseVersion and getParent/setParent both work
     * on this field.
     */
    @DatabaseField(foreign = true, columnName = "parent_id")
    protected CacComment parent;

    public CacCommentVersion() {}

    public CacCommentVersion(CasSyncType type, CasTransactionStatus status,
            Date updated, CasUser updater, CacComment baseEntity) {
        super(type, status, updated, updater, baseEntity);
    }

    /**
     * Run by CacCommentConverter.convert after construction; its empty body sets no field.
     */
    @Override
    public void copyVersionData() {
    }

    @Override
    public CacComment getBaseVersion() {
        return parent;
    }

    @Override
    public void setBaseVersion(CacComment baseVersion) {
        this.parent = baseVersion;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String aContent) {
        this.content = aContent;
    }

    public String getCreatedBy() {
        return this.createdBy;
    }

    public void setCreatedBy(String aCreatedBy) {
        this.createdBy = aCreatedBy;
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }

    public void setCreatedAt(Date aCreatedAt) {
        this.createdAt = aCreatedAt;
    }

    public Date getDeletedAt() {
        return this.deletedAt;
    }

    public void setDeletedAt(Date aDeletedAt) {
        this.deletedAt = aDeletedAt;
    }

    public CacComment getParent() {
        return this.parent;
    }

    public void setParent(CacComment aParent) {
        this.parent = aParent;
    }

    public String getAType() {
        return this.aType;
    }

    public void setAType(String aType) {
        this.aType = aType;
    }

}
