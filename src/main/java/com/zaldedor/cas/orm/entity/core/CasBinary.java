/*
 * Binary entity stored in its own table that builds ids from the device id and the current server
 * time.
 */
package com.zaldedor.cas.orm.entity.core;

import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.utils.date.SmopaDate;

import java.text.DecimalFormat;
import java.text.NumberFormat;

@DatabaseTable(tableName="cas_binary")
public class CasBinary extends BinaryEntity {

    public CasBinary() {
    }
    
    @Override
    public String getBinaryUuid(Integer deviceId, Integer entityId) {
        // Device ids longer than five digits print in full rather than being cut.
        NumberFormat num5Format = new DecimalFormat("00000");
        Long serverTimeMillis = SmopaDate.serverCurrentTimeMillis();
        // Suffix is server time in milliseconds; device 42 gives "B_00042_<millis>".
        return "B_"+num5Format.format(deviceId)+"_"+serverTimeMillis;
    }
}
