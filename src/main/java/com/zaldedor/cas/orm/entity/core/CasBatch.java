/*
 * Persists a batch record with a file name and transaction count, and provides static helpers that
 * build the batch's server id and the zip file name. The id from generateServerId is meant to be
 * passed to generateFileName, which embeds it after a timestamp in seconds.
 */
package com.zaldedor.cas.orm.entity.core;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.utils.date.ServerDate;
import com.zaldedor.cas.utils.date.SmopaDate;
import com.zaldedor.cas.utils.date.SmopaDateFormat;

import java.text.DecimalFormat;
import java.text.NumberFormat;

@DatabaseTable(tableName="cas_batch")
public class CasBatch extends CoreEntity {
    
    @DatabaseField(columnName = "fileName")
    private String fileName;
    
    @DatabaseField(columnName = "transactionNumber")
    private Integer transactionNumber;
    
    public static String generateServerId(Integer entitiesNumber) {
        // "0000" pads to at least four digits, so 12 prints "0012". Values above 9999 print all of
        // their digits, which makes the id longer.
        NumberFormat num4Format  = new DecimalFormat("0000");
        SmopaDateFormat sdf = new SmopaDateFormat("yyMMddHH-mmss-");
        // The result is the formatted time, the padded count and a fixed zero tail, for example
        // "<yyMMddHH-mmss->0012-0000-000000000000".
        return sdf.format(new ServerDate()) + num4Format.format(entitiesNumber) + "-0000-000000000000";
    }
    
    public static String generateFileName(String serverId) {
        // Milliseconds are divided by 1000 to get whole seconds, so 1234567 ms with id "X" gives
        // "BS_1234_X.zip".
        return "BS_"+String.valueOf(SmopaDate.serverCurrentTimeMillis()/1000L)+"_"+serverId+".zip";
    }

    /**
     * @param transactionNumber
     */
    public CasBatch(Integer transactionNumber) {
        this.transactionNumber = transactionNumber;
    }


    public CasBatch() {
    }


    /**
     * @return the transactionNumber
     */
    public Integer getTransactionNumber() {
        return transactionNumber;
    }

    /**
     * @param transactionNumber the transactionNumber to set
     */
    public void setTransactionNumber(Integer transactionNumber) {
        this.transactionNumber = transactionNumber;
    }

    /**
     * @return the fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @param fileName the fileName to set
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
