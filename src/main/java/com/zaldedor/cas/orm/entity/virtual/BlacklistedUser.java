/*
 * Plain bean for a blacklisted user: a removal flag and a creation date, with no ORMLite
 * annotations. The boxed isRemoved stays null until set.
 */
package com.zaldedor.cas.orm.entity.virtual;

import java.util.Date;

public class BlacklistedUser extends VirtualEntity {

    private Boolean isRemoved;
    private Date created;

    public Boolean getIsRemoved() {
        return isRemoved;
    }

    public void setIsRemoved(Boolean isRemoved) {
        this.isRemoved = isRemoved;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
