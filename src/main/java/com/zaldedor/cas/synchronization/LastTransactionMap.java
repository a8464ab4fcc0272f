/*
 * Holds transactions in a HashMap keyed by string, each value a Transaction with a status id, a
 * transaction id and an update time, and answers whether the transaction stored under a key ended
 * with the success status.
 */
package com.zaldedor.cas.synchronization;

import java.util.Date;
import java.util.HashMap;

/**
 * This class is used to store and work with transactions on the client side
 * 
 * 
 */
public class LastTransactionMap extends
        HashMap<String, LastTransactionMap.Transaction> {

    private static final long serialVersionUID = 5152492711359963665L;

    public static class Transaction {

        private int statusID;
        private String trID;
        private Date updatedAt;

        public Transaction() {
            super();
        }

        public String getTrID() {
            return trID;
        }

        public void setTrID(String trID) {
            this.trID = trID;
        }

        public int getStatusID() {
            return statusID;
        }

        public void setStatusID(int statusID) {
            this.statusID = statusID;
        }

        public Date getUpdatedAt() {
            return updatedAt;
        }

        public void setUpdatedAt(Date updatedAt) {
            this.updatedAt = updatedAt;
        }
    }

    public static final int STATUS_ID_SUCESS = 2;

    public LastTransactionMap() {
        super();
    }

    /**
     * Gives false both for a key with no entry and for any status other than STATUS_ID_SUCESS, so
     * a caller cannot tell a missing transaction from a failed one.
     */
    public boolean isTransactionSuccesed(String trId) {
        Transaction tr = get(trId);
        if (tr == null)
            return false;

        return tr.statusID == STATUS_ID_SUCESS;
    }

}
