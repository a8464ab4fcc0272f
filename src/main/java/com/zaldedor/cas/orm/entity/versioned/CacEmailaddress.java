/*
 * Maps one row of the cac_emailaddress table through ORMLite and exposes it through the
 * Emailaddress synchronization interface. Each annotated field is one column. The accessors only
 * read or assign fields, so validation and saving happen in whatever code persists the object.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;
import com.zaldedor.cas.synchronization.interfaces.Emailaddress;
import com.zaldedor.cas.synchronization.interfaces.Party;

import java.util.Date;

@SuppressWarnings("serial")
@DatabaseTable(tableName = "cac_emailaddress")
public class CacEmailaddress extends ServerEntity implements Emailaddress {

    /**
     * ORMLite stores only the party's id in party_id. A loaded row yields a CacParty holding just
     * that id until it is refreshed.
     */
    @DatabaseField(columnName = "party_id", foreign = true)
    protected CacParty party;

    @DatabaseField(columnName = "email")
    protected String email;

    @DatabaseField(columnName = "isDefault")
    protected Boolean isDefault;

    @DatabaseField(columnName = "category")
    protected String category;

    @DatabaseField(columnName = "deleted_at")
    protected Date deletedAt;

    /**
     * ORMLite calls this no-argument constructor when it builds an object from a row.
     */
    public CacEmailaddress() {
        super();
    }

    @Override
    public CacParty getParty() {
        return this.party;
    }

    @Override
    public void setParty(Party aParty) {
        // The cast throws ClassCastException for any Party that is not a CacParty. A null passes
        // the cast and clears the link.
        this.party = (CacParty) aParty;
    }

    @Override
    public String getEmail() {
        return this.email;
    }

    @Override
    public void setEmail(String aEmail) {
        this.email = aEmail;
    }

    @Override
    public Boolean getIsDefault() {
        return isDefault;
    }

    @Override
    public void setIsDefault(Boolean aIsDefault) {
        isDefault = aIsDefault;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public void setCategory(String aCategory) {
        category = aCategory;
    }

    @Override
    public Date getDeletedAt() {
        return deletedAt;
    }

    @Override
    public void setDeletedAt(Date aDeletedAt) {
        deletedAt = aDeletedAt;
    }
}
