/*
 * Log binary entity whose ids name a ".log" file from the device id and server time.
 */
package com.zaldedor.cas.orm.entity.core;

import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.utils.date.SmopaDate;

import java.text.DecimalFormat;
import java.text.NumberFormat;

@DatabaseTable(tableName="cas_log")
public class CasLog extends BinaryEntity {

    public CasLog() {
    }
    
    @Override
    public String getBinaryUuid(Integer deviceId, Integer entityId) {
        NumberFormat num5Format = new DecimalFormat("00000");
        // Seconds come from integer division of milliseconds, and entityId is ignored.
        return "L_"+num5Format.format(deviceId)+"_"+String.valueOf(SmopaDate.serverCurrentTimeMillis()/1000L)+".log";
    }
}
