/*
 * Lookup rows of cas_transactionstatus, each pairing a numeric id with a status name. The
 * constants give those ids so code can refer to or compare a status by number. The id-only
 * constructor builds a reference to an existing row without its name, while the two-argument
 * constructor fills both columns.
 */
package com.zaldedor.cas.orm.entity.internal;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * internal model for transaction statuses
 */
@DatabaseTable(tableName = "cas_transactionstatus")
public class CasTransactionStatus extends InternalEntity{

    /**
     * The ids run from 0 up to 32 without gaps, split into blocks by blank lines.
     */
    public final static int TO_BE_SYNCED = 0;
    public final static int SENT 		 = 1;
    public final static int SUCCESS 	 = 2;
    public final static int ERROR 		 = 3;
    public final static int INVALID 	 = 4;
    public final static int INCOMPLETE 	 = 5;
    public final static int MANIPULATED  = 6;
    public final static int CANNOT_BE_READ   = 7;
    public final static int ERRONEOUS    = 8;
    public final static int DUPLICATE    = 9;
    public final static int DEVICE_NOT_LICENSED = 10;
    public final static int BATCH_VALIDATION_ERROR = 11;
    public final static int HEADER_INVALID = 12;
    public final static int ACCESS_NOT_ALLOWED = 13;

    /**
     * Ids 14 to 21 form the block of user and device check outcomes, placed after the general
     * outcomes.
     */
    public final static int USER_CREDENTIALS_INVALID = 14;
    public final static int USER_INACTIVE = 15;
    public final static int USER_BLACKLISTED = 16;
    public final static int DEVICE_BLACKLISTED = 17;
    public final static int DEVICE_INACTIVE = 18;
    public final static int DEVICE_ID_INVALID = 19;
    public final static int USER_NOT_ASSOCIATED = 20;
    public final static int OUT_OF_DATE = 21;

    public final static int BATCH_PROCESSING_ERROR =22;


    /**
     * Ids 23 to 26 continue the batch-related outcomes that begin with BATCH_PROCESSING_ERROR at
     * 22.
     */
    public final static int BATCH_XML_ERROR= 23;
    public final static int BATCH_DECRYPTION_ERROR= 24;
    public final static int SECURITY_FUNCTION= 25;
    public final static int BATCH_PROCESSED= 26;


    public final static int BINARY_ID_EXISTS= 27;
    public final static int VERIFICATION_FAILED= 28;
  	public final static int BINARY_FILE_NOT_FOUND= 29;

    public final static int SENT_BATCH = 30;
    public final static int TRANSACTION_STARTED = 31;

    public final static int TO_BE_UPLOAD = 31;
    public final static int TO_BE_DOWNLOAD = 32;






    /**
     * The text label column; the constants above hold only the ids.
     */
    @DatabaseField(columnName = "name")
    private String name;

    /**
     * Default constructor to use for creating new database-objects
     */
    public CasTransactionStatus() {
    	
    }
    
    /**
     * Constructor for a mapped sqlite-object
     */
    public CasTransactionStatus(Integer id){
        // Calls setId rather than super(id). Either way only the id is set, and name stays null
        // until it is loaded or set.
        this.setId(id);
    }

    public CasTransactionStatus(Integer id, String name){
        super(id);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    
}
