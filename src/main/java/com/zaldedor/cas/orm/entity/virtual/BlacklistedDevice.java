/*
 * Plain bean for a blacklisted device: a creation date and a removal flag, with no ORMLite
 * annotations. The boxed isRemoved stays null until set.
 */
package com.zaldedor.cas.orm.entity.virtual;

import java.util.Date;

public class BlacklistedDevice extends VirtualEntity {
    private Date created;
    private Boolean isRemoved;

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Boolean getIsRemoved() {
        return isRemoved;
    }

    public void setIsRemoved(Boolean isRemoved) {
        this.isRemoved = isRemoved;
    }
}
