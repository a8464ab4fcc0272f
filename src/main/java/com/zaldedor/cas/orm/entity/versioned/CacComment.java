/*
 * Maps one row of cac_comment through ORMLite: text content, an atype value, the creator as a
 * string, a creation date and a deletion date, each with a plain getter and setter.
 * CacCommentConverter makes a CacCommentVersion from an instance.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;

import java.util.Date;

@DatabaseTable(tableName = "cac_comment")
public class CacComment extends ServerEntity implements VBaseIfc {

    @DatabaseField(columnName = "content")
    protected String content;

    /**
     * The creator is kept as a String column rather than a foreign reference to a user entity, so
     * no id lookup or join applies to it.
     */
    @DatabaseField(columnName = "created_by")
    protected String createdBy;

    @DatabaseField(columnName = "created_at")
    protected Date createdAt;

    @DatabaseField(columnName = "atype")
    protected String aType;

    @DatabaseField(columnName = "deleted_at")
    protected Date deletedAt;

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

    public String getAType() {
        return this.aType;
    }

    public void setAType(String aType) {
        this.aType = aType;
    }

}
