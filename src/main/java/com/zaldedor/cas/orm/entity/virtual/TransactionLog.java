/*
 * Plain bean for a transaction log entry: an update time and a status id. Both are boxed and stay
 * null until set, and the class has no ORMLite annotations.
 */
package com.zaldedor.cas.orm.entity.virtual;

import java.util.Date;

public class TransactionLog extends VirtualEntity {

    private Date updated;
    private Integer statusId;

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public Integer getStatusId() {
        return statusId;
    }

    public void setStatusId(Integer statusId) {
        this.statusId = statusId;
    }
}
