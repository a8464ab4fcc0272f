package com.zaldedor.cas.orm.entity.core;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.log.app.SLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * User row; constructors differ in which fields they fill, so non-null columns may need setting
 * before insert.
 */
@DatabaseTable(tableName="cas_user")
public class CasUser extends CoreEntity {
	


	public static int ID_SERVER_USER   = 1123;


    public static int ID_ADMIN_USER    = 1232;
    
    public static final String COLUMN_NAME_PIN = "pin";
    
    public static final String COLUMN_NAME_SERVER_PIN = "server_pin";
    
    public static final String COLUMN_NAME_LASTNAME = "lastname";
    
    public static final String COLUMN_NAME_ISVISIBLE = "isvisible";
    
    private static final long serialVersionUID = 5095631965190809002L;

    @DatabaseField(columnName="firstname")
    private String firstName;
    
    @DatabaseField(columnName=COLUMN_NAME_LASTNAME)
    private String lastName;
    
    @DatabaseField(columnName=COLUMN_NAME_PIN)
    private String pin;
    
    @DatabaseField(columnName=COLUMN_NAME_SERVER_PIN)
    private String serverPin;
    
    @DatabaseField(columnName="token")
    private String token;
    
    /**
     * Declared non-null with default false; constructors taking only an id leave it null.
     */
    @DatabaseField(columnName="isblacklisted", canBeNull=false, defaultValue = "false")
    private Boolean isBlacklisted;
    
    /**
     * Declared non-null with default true; only the five-argument constructor sets it.
     */
    @DatabaseField(columnName=COLUMN_NAME_ISVISIBLE, canBeNull=false, defaultValue = "true")
    private Boolean isVisible;
    
    /**
     * May be null; no column default.
     */
    @DatabaseField(columnName="isadmin")
    private Boolean isAdmin;
    
    @DatabaseField(columnName="branch_name")
    private String branchName;
    
    @DatabaseField(columnName="username")
    private String username;
    
    @DatabaseField(columnName="date_of_birth")
    private Date dateOfBirth;
    
    @DatabaseField(columnName="last_login_date")
    private Date lastLoginDate;
    
    /**
     * Declared non-null with a fixed early column default; no constructor sets it.
     */
    @DatabaseField(columnName="last_sync_date", canBeNull=false, defaultValue = "1990-01-01 00:00:00.000000")
    private Date lastSynchronizationDate;
    
    /**
     * The column string must match the existing table column exactly, spelling included.
     */
    @DatabaseField(columnName="failed_login_attemts")
    private Integer failedLoginAttempts;
    
    @DatabaseField(columnName="failed_login_lock_time")
    private Date failedLoginLockTime;
    
    @DatabaseField(columnName="pattern")
    private String pattern;
    
    /**
     * Stored as a floating-point Double, so amounts are not exact decimals.
     */
    @DatabaseField(columnName="max_cash_limit")
    private Double maxCashLimit;

    /**
     * Free text; getParsedRegions extracts the digit runs from it.
     */
    @DatabaseField(columnName="regions")
    private String regions;

    public String getRegions() {
        return regions;
    }

    // Extracts every run of digits from the regions string
    public List<String> getParsedRegions() {
        // No regions (null) or an empty string gives an empty list.
        List<String> regionList = new ArrayList<String>();
        if (regions == null) {
            return regionList;
        }

        // ASCII digit runs only; "12, 7;300" gives ["12","7","300"], "007" stays "007" and "-5"
        // gives "5".
        String patternString = "\\d+";


        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(regions);

        while (matcher.find()) {
            // Logs each match's start and end offsets, then each region, at info level.
            SLog.i("found:  : " + matcher.start() + " - " + matcher.end());
            regionList.add(regions.substring(matcher.start(), matcher.end()));
        }
        for (String region : regionList) {
            SLog.i(region + " ");

        }

        return regionList;
    }

    public void setRegions(String regions) {
        this.regions = regions;
    }

    /**
     * Fills the first name and the three flags; serverId matches the decimal text of id. lastName,
     * pin and token stay null.
     */
    public CasUser(Integer id, String firstName,  Boolean isBlacklisted, Boolean isAdmin,Boolean isVisible) {
		super(id);
		this.serverId = String.valueOf(id);
		this.firstName = firstName;
		this.isBlacklisted = isBlacklisted;
		this.isAdmin = isAdmin;
		this.isVisible = isVisible;
	}
	
	/**
	 * Sets id and serverId only; every other field, including the non-null flags, stays null.
	 */
	public CasUser(Integer id) {
        super(id);
    }
	


    /**
     * Leaves isVisible null even though its column is non-null; serverId still comes from id.
     */
    public CasUser(Integer id,
                   String firstName,
                   String lastName,
                   String pin,
                   String token,
                   Boolean isBlacklisted,
                   Boolean isAdmin) {
        super(id);
        this.firstName = firstName;
        this.lastName = lastName;
        this.pin = pin;
        this.token = token;
        this.isBlacklisted = isBlacklisted;
        this.isAdmin = isAdmin;
    }
    
    /**
     * No-argument constructor for the ORM to build instances from rows.
     */
    public CasUser() {
    }

    /**
     * @return the isBlacklisted
     */
    public Boolean getIsBlacklisted() {
        return isBlacklisted;
    }

    /**
     * @param isBlacklisted the isBlacklisted to set
     */
    public void setIsBlacklisted(Boolean isBlacklisted) {
        this.isBlacklisted = isBlacklisted;
    }

    /**
     * @return the firstName
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * @param firstName the firstName to set
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * @return the lastName
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * @param lastName the lastName to set
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * @return the pin
     */
    public String getPin() {
        return pin;
    }

    /**
     * @param pin the pin to set
     */
    public void setPin(String pin) {
        this.pin = pin;
    }

    /**
     * @return the token
     */
    public String getToken() {
        return token;
    }

    /**
     * @param token the token to set
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * @return the isAdmin
     */
    public Boolean getIsAdmin() {
        return isAdmin;
    }

    /**
     * @param isAdmin the isAdmin to set
     */
    public void setIsAdmin(Boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

	/**
	 * @return the isVisible
	 */
	public Boolean getIsVisible() {
		return isVisible;
	}

	/**
	 * @param isVisible the isVisible to set
	 */
	public void setIsVisible(Boolean isVisible) {
		this.isVisible = isVisible;
	}

    /**
     * @return the branchName
     */
    public String getBranchName() {
        return branchName;
    }

    /**
     * @param branchName the branchName to set
     */
    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    /**
     * @return the dateOfBirth
     */
    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * @param dateOfBirth the dateOfBirth to set
     */
    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username the username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return the lastLoginDate
     */
    public Date getLastLoginDate() {
        return lastLoginDate;
    }

    /**
     * @param lastLoginDate the lastLoginDate to set
     */
    public void setLastLoginDate(Date lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }

    /**
     * @return the last synchronization date
     */
    public Date getLastSynchronizationDate() {
        return lastSynchronizationDate;
    }

    /**
     * @param lastSynchronizationDate the lastSynchronizationDate to set
     */
    public void setLastSynchronizationDate(Date lastSynchronizationDate) {
        this.lastSynchronizationDate = lastSynchronizationDate;
    }

    /**
     * @return the serverPin
     */
    public String getServerPin() {
        return serverPin;
    }

    /**
     * @param serverPin the serverPin to set
     */
    public void setServerPin(String serverPin) {
        this.serverPin = serverPin;
    }

    /**
     * @return the failedLoginAttempts
     */
    public Integer getFailedLoginAttempts() {
        return failedLoginAttempts;
    }

    /**
     * @param failedLoginAttempts the failedLoginAttempts to set
     */
    public void setFailedLoginAttempts(Integer failedLoginAttempts) {
        this.failedLoginAttempts = failedLoginAttempts;
    }

    /**
     * @return the failedLoginLockTime
     */
    public Date getFailedLoginLockTime() {
        return failedLoginLockTime;
    }

    /**
     * @param failedLoginLockTime the failedLoginLockTime to set
     */
    public void setFailedLoginLockTime(Date failedLoginLockTime) {
        this.failedLoginLockTime = failedLoginLockTime;
    }

    /**
     * @return the pattern
     */
    public String getPattern() {
        return pattern;
    }

    /**
     * @param pattern the pattern to set
     */
    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    /**
     * @return the maxCashLimit
     */
    public Double getMaxCashLimit() {
        return maxCashLimit;
    }

    /**
     * @param maxCashLimit the maxCashLimit to set
     */
    public void setMaxCashLimit(Double maxCashLimit) {
        this.maxCashLimit = maxCashLimit;
    }
    
}
