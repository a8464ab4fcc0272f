/*
 * Holds one key/value setting per row of cas_apisetting, where the row id itself selects which
 * setting it is, using the ID_ constants below. Every value is stored as a String: the typed
 * setters convert with String.valueOf and the typed getters parse it back, so a row written by
 * setLongValue should be read with getLongValue. Dates are stored as text in the pattern
 * yyyy-MM-dd HH:mm:ss in the JVM's default time zone.
 */
package com.zaldedor.cas.orm.entity.internal;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.log.app.SLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@DatabaseTable(tableName = "cas_apisetting")
public class CasApiSetting extends InternalEntity {

    /**
     * Fixed row ids passed to the three-argument constructor; each one names a single setting row.
     */
    public static final int ID_API_VERSION 					= 1;
    public static final int ID_DEVICEID 					= 2;
    public static final int ID_DEVICE_BLACKLISTED 			= 3;
    public static final int ID_LAST_SYNCED 					= 4;
    public static final int ID_BINARY_LOCATION 				= 5;
    public static final int ID_SFTP_PUBLIC_KEY 				= 6;
    public static final int ID_SFTP_PRIVATE_KEY 			= 7;
    public static final int ID_SFTP_PRIVATE_KEY_PASS 		= 8;
    public static final int ID_SERVER_PUBLIC_KEY 			= 9;
    public static final int ID_BATCH_XSD 					= 10;
    public static final int ID_ADMIN_PASSWORD 				= 11;
    public static final int ID_PROVISIONING_STATUS 			= 12;
    public static final int ID_DEVICE_PRIVATE_KEY_PEM 		= 13;
    public static final int ID_DEVICE_PUBLIC_KEY_PEM 		= 14;
    public static final int ID_DEVICE_PUBLIC_KEY_OPENSSH 	= 15;
    public static final int ID_LICENSE 						= 16;
    public static final int ID_DEVICE_PIN 					= 17;
    public static final int ID_FORGOT_PASS_NUMBER			= 18;
    public static final int ID_UPDATE_AVALABLE 				= 19;
    public static final int ID_LOCK_DEVICE 					= 20;
    public static final int ID_SMS_MESSAGE_NUMBER			= 21;
    public static final int ID_TRANSACTION_COUNTER			= 22;
    public static final int ID_LOGFILES_LOCATION			= 23;
    public static final int ID_SERVERTODEVICE_TIME_DELTA	= 24;
    public static final int ID_LICENSE_SIGNATURE            = 25;
    public static final int ID_LICENSE_EKEY                 = 26;
    public static final int ID_SERVER_CURRENT_TIMEZONE		= 27;
    public static final int ID_SYNC_PAGE_SIZE			    = 28;
    public static final int ID_TIME_AT_DEVICE_HAS_BEEN_CHANGED	        = 29;
    public static final int ID_SCHEDULRE_START_EXECUTION_SERVER_TIME	= 30;
    public static final int ID_UPDATE_VERSION               = 31;
    public static final int ID_UPDATE_SENT_DATE             = 32;
    public static final int ID_UPDATE_PERFORM_UPDATE        = 33;
    public static final int ID_ZIP_EXPORT_PWD               = -1;
    public static final int ID_ZIP_IMPORT_PWD               = -1;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "value")
    private String value;

    public CasApiSetting() {

    }

    public CasApiSetting(Integer id, String name, String value){
        super(id);
        this.name 	= name;
        this.value 	= value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * A null argument is stored as the text null, which getLongValue then reads back as 0.
     */
    public void setLongValue(Long value){
        this.value = String.valueOf(value);
    }

    public void setIntValue(Integer value){
        this.value = String.valueOf(value);
    }

    public void setValue(Boolean value){
        this.value = String.valueOf(value);
    }

    /**
     * Boolean.valueOf gives true only for the text true in any letter case; null, empty or any
     * other text gives false and never throws.
     */
    public Boolean getBoolValue(){

        return Boolean.valueOf(value);
    }

    /**
     * Unlike getLongValue, this catches nothing: a null or non-numeric value throws
     * NumberFormatException, and so does a number outside the int range, for example 3000000000.
     */
    public Integer getIntValue(){
        return Integer.valueOf(value);
    }

    /**
     * Logs and falls back to 0 when parsing fails, including when value is null, so callers cannot
     * tell a stored 0 from a missing or bad value.
     */
    public Long getLongValue(){
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            SLog.i("NumberFormatException for number: " + value);
            return new Long(0);
        }
    }

    public Date getDateValue(){
        if (value == null) {
            return null;
        } else {
            try{
                // A new formatter is made on each call, so no SimpleDateFormat instance is shared
                // between threads. Parsing is lenient by default, and text after a successful
                // match is ignored.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
            }catch(ParseException e) {
                SLog.i("value: " +value ,e);
                return null;
            }
        }
    }

    /**
     * A null date makes format throw NullPointerException; unlike getDateValue, there is no null
     * branch here.
     */
    public void  setDateValue(Date date){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        value = sdf.format(date);
    }
}
