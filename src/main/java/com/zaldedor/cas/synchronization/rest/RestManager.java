/*
 * Moves data between the device database and a REST sync server for a single injected
 * `SyncRequest`. Downloads read paged server tables and either merge entities through sync DAOs or
 * map raw rows straight into device tables inside SQLCipher transactions. Uploads send pending
 * local entities as PUT or POST and move each through started, sent and processed states. Those
 * states are later reconciled against the server transaction log and the `LastTransactionMap` kept
 * on the request. Provisioning keys, device confirmation, user registration and license refresh
 * reuse the same paging and settings helpers. `setSyncRequest` must be called before any method
 * that talks to the server.
 */
package com.zaldedor.cas.synchronization.rest;

import android.content.Context;
import android.content.Intent;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.BusinessException;
import com.zaldedor.cas.log.app.exception.DeviceIsAlreadyProvisionedException;
import com.zaldedor.cas.log.app.exception.DeviceIsNotProperlyProvisionedException;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.log.app.exception.TransactionIDAlreadyExistsException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.dao.SyncDaoIfc;
import com.zaldedor.cas.orm.db.databaseaccess.AbstractDatabaseAccess;
import com.zaldedor.cas.orm.db.databaseaccess.DatabaseAccessManager;
import com.zaldedor.cas.orm.entity.ServerEntity;
import com.zaldedor.cas.orm.entity.SyncEntity;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.orm.entity.internal.CasSyncTable;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.CasTransactionStatus;
import com.zaldedor.cas.orm.entity.internal.SyncTableId;
import com.zaldedor.cas.orm.entity.virtual.License;
import com.zaldedor.cas.orm.entity.virtual.Provision;
import com.zaldedor.cas.orm.entity.virtual.TransactionLog;
import com.zaldedor.cas.orm.utils.DbAccess;
import com.zaldedor.cas.synchronization.LastTransactionMap;
import com.zaldedor.cas.synchronization.MapperUtils;
import com.zaldedor.cas.synchronization.SyncRequest;
import com.zaldedor.cas.synchronization.SyncWorker;
import com.zaldedor.cas.synchronization.mapper.LicenseMapper;
import com.zaldedor.cas.synchronization.mapper.MapperIfc;
import com.zaldedor.cas.synchronization.mapper.ProvisionMapper;
import com.zaldedor.cas.synchronization.mapper.TransactionLogMapper;
import com.zaldedor.cas.synchronization.mapping.AbstractServerToDeviceMapper;
import com.zaldedor.cas.synchronization.service.WorkerToServiceIfc;
import com.zaldedor.cas.utils.EncryptionManager;
import com.zaldedor.cas.utils.date.SmopaDate;
import com.zaldedor.cas.utils.timezone.TimeZoneAcronyms;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class RestManager {

    /**
     * Database helper used for DAOs, mappers and the `CasApiSetting` rows that hold server time
     * zone, page size and license data.
     */
    private DatabaseHelper helper;
    /**
     * HTTP client that carries every request; `onDestroy` releases it and sets it to null.
     */
    private RestHttpClientOld restHttpClient;
    /**
     * Request context shared by all calls: tenant data, current table id, current entity,
     * transaction time, NUT and the last transaction map. The constructor never sets it, so
     * `setSyncRequest` must run first or calls that dereference it fail.
     */
    private SyncRequest syncRequest;
    /**
     * Receives the exceptions that many methods here catch and report instead of rethrowing, so
     * callers often see a normal return after a failure.
     */
    private WorkerToServiceIfc serviceMessanger;

    /**
     * Builds its own HTTP client from the context, messenger and helper; the sync request is
     * supplied later.
     */
    public RestManager(Context appContext, DatabaseHelper helper, WorkerToServiceIfc serviceMessanger) {
        this.helper = helper;
        restHttpClient = new RestHttpClientOld(appContext, serviceMessanger, helper);
        this.serviceMessanger = serviceMessanger;
    }

    public RestHttpClientOld getRestHttpClient() {
        return restHttpClient;
    }

    /**
     * Test Connection of the device to a server
     *
     * @param syncRequest
     * @return true when the server was successful contacted
     * @throws TechnicalException
     */
    public Boolean testConnection(SyncRequest syncRequest) throws TechnicalException {
        // Overwrites the primary IP on the caller's request with the configured value, so the test
        // always targets the configured primary server and the change stays on the passed object.
        syncRequest.setPrimaryIp(SConf.getString("SYNC_PRIMARY_SERVER_IP"));
        return restHttpClient.testConnection(syncRequest);

    }

    public String queryForTimestamp() throws TechnicalException, BusinessException,
            DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {
        // A single `/info` call supplies time zone, page size and current time. Only the first
        // returned row is read, so an empty response fails on `get(0)`.
        List<Map<String, String>> list = restHttpClient.getData("/info", syncRequest, "");
        try {
            String serverTimeZoneValue = list.get(0).get("server_current_timezone");
            // Servers may send either key; the long name wins when both are present.
            if (serverTimeZoneValue == null) { // fallback key
                serverTimeZoneValue = list.get(0).get("tz");
            }
            // A null or empty value leaves the stored time zone unchanged. Otherwise the acronym
            // is resolved to a `TimeZone` and its ID is stored.
            if (serverTimeZoneValue != null && !"".equals(serverTimeZoneValue)) {
                // then update local database
                CasApiSetting serverTimeZoneSetting = helper
                        .getSimpleDao(CasApiSetting.class).queryForId(CasApiSetting.ID_SERVER_CURRENT_TIMEZONE);
                serverTimeZoneSetting.setValue(TimeZoneAcronyms.getTimeZone(serverTimeZoneValue)
                        .getID());
                helper.getSimpleDao(CasApiSetting.class).update(serverTimeZoneSetting);
            }
        } catch (SQLException e) {
            // Only `SQLException` is caught here, so a failure while resolving the time zone
            // propagates to the caller.
            SLog.e("Error during update of SERVER_CURRENT_TIMEZONE in CasApiSettings. Most likely there is no such field.",
                    e);
        }
        // Runs after the time zone step even when that step logged an SQL error.
        SmopaDate.resetStatic();

        try {
            // the page size is read from the 'paging size' key, falling back to 'pages'
            String syncPageSizeStr = list.get(0).get("paging size");
            if (syncPageSizeStr == null) { // fallback key
                // Same fallback as the time zone: 'paging size' first, then 'pages'.
                syncPageSizeStr = list.get(0).get("pages");
            }
            if (syncPageSizeStr != null && !"".equals(syncPageSizeStr)) {
                // A non-numeric value throws `NumberFormatException`, which the broad catch below
                // only logs, so the stored page size stays unchanged.
                Integer syncPageSizeValue = Integer.valueOf(syncPageSizeStr);
                // then update local database
                CasApiSetting syncPageSizeSetting = helper
                        .getSimpleDao(CasApiSetting.class).queryForId(CasApiSetting.ID_SYNC_PAGE_SIZE);
                syncPageSizeSetting.setIntValue(syncPageSizeValue);
                helper.getSimpleDao(CasApiSetting.class).update(syncPageSizeSetting);
            }
        } catch (Exception e) {
            SLog.e("Error during update of SYNC_PAGE_SIZE in CasApiSettings. Most likely there is no such field.",
                    e);
        }

        // Returned as the raw server string. 'server_current_time' is preferred over 'time', and
        // "0" is returned when neither key exists.
        String timestamp = list.get(0).get("server_current_time");
        if (timestamp == null) { // fallback key
            timestamp = list.get(0).get("time");
        }
        if (timestamp == null) {
            timestamp = "0";
        }

        return timestamp;
    }

    public List<String> queryForServicesWithNewData() throws TechnicalException, BusinessException,
            DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {
        // Returns the server's plain list from `/updates`, using the current request and no
        // filter.
        return restHttpClient.getListData("/updates", syncRequest, "");
    }

    /**
     * Downloads every page of the table registered under `syncEntityId` and merges the mapped
     * entities through the given DAO. Errors are reported to the messenger, not thrown.
     */
    public void downloadSyncEntities(SyncDaoIfc dao, Integer syncEntityId, MapperIfc<?> mapper) throws TechnicalException,
            BusinessException, DeviceIsNotProperlyProvisionedException,
            DeviceIsAlreadyProvisionedException {
        // Read once per call; a short page ends the loop, so a mismatch with the server's real
        // page size stops paging early or late.
        int syncPageSize = getSyncPageSize();

        // only get if this entity supports get
        if (mapper.allowGET()) {
            try {
                CasSyncTable sync = getHelper().getSimpleDao(CasSyncTable.class).queryForId(syncEntityId);
                List<Map<String, String>> pageMap = new LinkedList<>();
                int counter = 1;
                do {
                    // Empties the previous page's list before the reference is replaced by the
                    // next response.
                    pageMap.clear();
                    // The filter is `page=N` only, starting at 1, so every table is fetched
                    // unfiltered page by page.
                    pageMap = restHttpClient.getData(sync.getUrl(), syncRequest, getFilterWithPaging(null, counter));
                    counter++;
                    // Each page is merged right after download, so rows from earlier pages stay
                    // merged if a later page fails.
                    mergeEntities(dao, mapper.getEntities(pageMap));
                } while (pageMap.size() == syncPageSize);

                // Worked count with page size 100 and pages of 100, 100 and 40 rows: the counter
                // ends at 4, giving (4-2)*100+40 = 240. When the total is an exact multiple, one
                // extra empty page is requested and the count stays correct.
                SLog.i("Processed " + ((counter - 2) * syncPageSize + pageMap.size()) + " rows");
            } catch (TechnicalException e) {
                SLog.e("error getting entity:", e);
                serviceMessanger.exception(e);
            } catch (SQLException e) {
                SLog.e("error getting entity:", e);
                serviceMessanger.exception(new TechnicalException(e));
            }
        }
    }

    //will download from the server sync table all the data (can be paged) and then merge them directly into the device table
    List<Map<String, String>> cachedPageMap = new LinkedList<>();
    /**
     * The page buffer and the mapped-row buffer are instance fields reused across calls and
     * cleared each round, so one manager must not run two downloads at once.
     */
    List<Map<String, Object>> cachedMappedMap = new ArrayList<>();

    /**
     * Downloads without an extra filter, so pages are requested as `page=N` only.
     */
    public void downloadFromServerAndMergeIntoDevice(Integer syncEntityId, AbstractDatabaseAccess aAccess, AbstractServerToDeviceMapper mapper) throws TechnicalException, BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {
        downloadFromServerAndMergeIntoDevice(syncEntityId, aAccess, mapper, null);

    }

    /**
     * For each page: download raw rows, map them into `cachedMappedMap` in one transaction, then
     * merge them into the device table in a second transaction. Download, mapping and insert times
     * are summed per phase for the log.
     */
    public void downloadFromServerAndMergeIntoDevice(Integer syncEntityId, AbstractDatabaseAccess aAccess, AbstractServerToDeviceMapper mapper, String filter) throws TechnicalException, BusinessException, DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {
        int syncPageSize = getSyncPageSize();


        //for time measurements
        Calendar c1 = Calendar.getInstance();
        // Seconds counted from the hour, minute and second fields only, so differences are plain
        // second counts within those fields.
        long time1 = c1.get(Calendar.SECOND) + (c1.get(Calendar.MINUTE) * 60) + (c1.get(Calendar.HOUR) * 3600);
        long downloadTime = 0;
        long mappingTime = 0;
        long insertTime = 0;


        // only get if this entity supports get
        if (mapper.allowGET()) {
            try {
                CasSyncTable sync = getHelper().getSimpleDao(CasSyncTable.class).queryForId(syncEntityId);

                // The header is only built when serenity info logging is on.
                if (SLog.serenityInfoEnabled) {
                    StringBuilder builder = new StringBuilder(500);
                    builder.append("---- Start processing ----\n");
                    builder.append(" Table name=").append(mapper != null && mapper.getTableName() != null ? mapper.getTableName() : "n/a").append('\n');
                    builder.append(" Table   id=").append(syncEntityId).append('\n');
                    builder.append("----------------------------");
                    SLog.i(builder.toString());
                }

                int counter = 1;
                // Loops until a page shorter than the page size arrives, as in
                // `downloadSyncEntities`.
                do {
                    //downloading - serenity logs
                    Calendar ci1 = Calendar.getInstance();
                    long timei1 = ci1.get(Calendar.SECOND) + (ci1.get(Calendar.MINUTE) * 60) + (ci1.get(Calendar.HOUR) * 3600);
                    cachedPageMap.clear();
                    // Any caller filter gets `&page=N` appended unless it already contains
                    // `page=`.
                    cachedPageMap = restHttpClient.getData(sync.getUrl(), syncRequest, getFilterWithPaging(filter, counter));
                    counter++;
                    Calendar ci2 = Calendar.getInstance();
                    long timei2 = ci2.get(Calendar.SECOND) + (ci2.get(Calendar.MINUTE) * 60) + (ci2.get(Calendar.HOUR) * 3600);
                    downloadTime += timei2 - timei1;


                    //mapping - serenity logs
                    cachedMappedMap.clear();
                    SQLiteDatabase db = DatabaseAccessManager.getSqLiteDatabase();
                    // Mapping runs inside a transaction on the shared SQLCipher database, so any
                    // database work the mapper does is committed once per page. If it throws,
                    // `endTransaction` runs without the success mark.
                    db.beginTransaction();
                    try {
                        mapper.mapServerToDevice(cachedMappedMap, cachedPageMap);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    SLog.i("Transaction completed:" + mapper.getTableName());


                    Calendar ci3 = Calendar.getInstance();
                    long timei3 = ci3.get(Calendar.SECOND) + (ci3.get(Calendar.MINUTE) * 60) + (ci3.get(Calendar.HOUR) * 3600);
                    mappingTime += timei3 - timei2;


                    //inserting - serenity logs
                    try {
                        db.beginTransaction();
                        // For this one table name the whole table is deleted inside the insert
                        // transaction before the page is merged, so the delete and the merge
                        // commit together.
                        if (mapper.getTableName() == "mpay_charge") {
                            SLog.i("deleting records in the table" + mapper.getTableName());
                            db.execSQL("delete from " + mapper.getTableName());
                        }
                        SLog.i("mappergetTableName" + mapper.getTableName());
                        // Merges the mapped rows for this page into the table named by the mapper.
                        aAccess.mergeRowsFromServerIntoDevice(cachedMappedMap, mapper.getTableName());
                        db.setTransactionSuccessful();
                        // `endTransaction` is called inside the try here, so an exception from the
                        // merge skips it and the catch ends the transaction instead.
                        db.endTransaction();
                    } catch (Exception e) {
                        //if an exception happens, the entire cachedMappedMap from the last downloading round is logged
                        if (SLog.serenityInfoEnabled) {
                            StringBuilder builder = new StringBuilder(500);
                            builder.append("---------ERROR !----------\n");
                            builder.append(" database = ").append(db).append('\n');
                            builder.append("access   = ").append(aAccess).append('\n');
                            builder.append("mapper   = ").append(mapper).append('\n');
                            builder.append("cachedMappedMap = ").append(cachedMappedMap);
                            if (cachedMappedMap != null) {
                                for (Map<String, Object> aRow : cachedMappedMap) {
                                    builder.append('\n').append(aRow.toString());
                                }
                            }
                            builder.append("\n--------------------------");
                            SLog.i(builder.toString());
                        }
                        // The transaction is ended without `setTransactionSuccessful`, so this
                        // page's delete and merge are rolled back.
                        db.endTransaction();
                        // This `TechnicalException` is caught by the outer handler below and sent
                        // to the messenger, so the method returns normally and the remaining pages
                        // are skipped.
                        throw new TechnicalException(e);
                    }

                    Calendar ci4 = Calendar.getInstance();
                    long timei4 = ci4.get(Calendar.SECOND) + (ci4.get(Calendar.MINUTE) * 60) + (ci4.get(Calendar.HOUR) * 3600);
                    insertTime += timei4 - timei3;

                    if (SLog.serenityInfoEnabled) {
                        StringBuilder builder = new StringBuilder(500);
                        // The counter was already incremented, so the printed number is one past
                        // the page just processed.
                        builder.append("---- Pages +").append(counter).append(" ----");
                        builder.append("\n Table name=").append(mapper != null && mapper.getTableName() != null ? mapper.getTableName() : "n/a");
                        builder.append("\n Table   id=").append(syncEntityId);
                        builder.append("\nDownloading: ").append(downloadTime);
                        builder.append("\nMapping: ").append(mappingTime);
                        builder.append("\nInserting: ").append(insertTime);
                        builder.append("\n--------------------------");
                        SLog.i(builder.toString());
                    }

                    SLog.i("Cached page size is " + cachedPageMap.size() + " for " + sync.getUrl());
                } while (cachedPageMap.size() == syncPageSize);

                // Same row arithmetic as in `downloadSyncEntities`, based on the last page's size.
                SLog.i("Processed " + ((counter - 2) * syncPageSize + cachedPageMap.size()) + " rows");
            } catch (TechnicalException e) {
                SLog.e("error getting entity:", e);
                serviceMessanger.exception(e);
            } catch (SQLException e) {
                SLog.e("error getting entity:", e);
                serviceMessanger.exception(new TechnicalException(e));
            }
        }

        //time measure data printed with the serenity logging
        Calendar c2 = Calendar.getInstance();
        // The summary below is logged even when the mapper disallows GET or an error ended the
        // loop early.
        long time2 = c2.get(Calendar.SECOND) + (c2.get(Calendar.MINUTE) * 60) + (c2.get(Calendar.HOUR) * 3600);

        SLog.i("--------------------------");
        SLog.i(" PERFORMANCE RESULTS FOR TABLE " + ((mapper != null && mapper.getTableName() != null ? mapper.getTableName() : "n/a")));
        SLog.i(" PERFORMANCE RESULTS FOR ID    " + syncEntityId);
        SLog.i("Time start: " + time1);
        SLog.i("Time end: " + time2);
        SLog.i("--------------------------");
        SLog.i("Downloading: " + downloadTime);
        SLog.i("Mapping: " + mappingTime);
        SLog.i("Inserting: " + insertTime);
        SLog.i("--------------------------");
        SLog.i("Difference: (seconds) " + (time2 - time1));
        SLog.i("Difference: (minutes) " + ((float) (time2 - time1)) / 60f);
        SLog.i("--------------------------");

    }

    /**
     * Calls `mergeServer` once per entity in list order. An empty list does nothing, and the first
     * `TechnicalException` stops the remaining merges.
     */
    public <E, V extends SyncEntity> void mergeEntities(SyncDaoIfc<E, V> syncDao,
                                                            List<E> entities) throws TechnicalException {
        for (E entity : entities) {
            syncDao.mergeServer(entity);
        }
    }


    /**
     * Fetches the server's user rows for the given username and PIN with the NUT set on the
     * request. It reconciles local non-admin users against the result and broadcasts whether any
     * user was added or re-shown.
     */
    public void newUserRegistration(String NUT, String username, String PIN) throws TechnicalException,
            BusinessException, DeviceIsNotProperlyProvisionedException,
            DeviceIsAlreadyProvisionedException {
        try {
            int syncPageSize = getSyncPageSize();

            MapperIfc<CasUser> mapper = getHelper().getMapper(SyncTableId.CAS_USER);
            CasSyncTable sync = getHelper().getSimpleDao(CasSyncTable.class).queryForId(SyncTableId.CAS_USER);

            List<Map<String, String>> propertyMap = new LinkedList<>();
            // Must be set before the paged requests, which carry it; it is cleared again at the
            // end of the method.
            syncRequest.setNUT(NUT);
            int counter = 1;

            do {
                String filterWithPaging = getFilterWithPaging("username=" + username + "&PIN=" + PIN, counter);
                propertyMap.addAll(restHttpClient.getData(sync.getUrl(), syncRequest, filterWithPaging));
                counter++;
            } while (propertyMap.size() == ((counter - 1) * syncPageSize));

            Boolean isSuccess = false;
            try {
                List<CasUser> list = mapper.getEntities(propertyMap);

                // Keyed by server ID. Admin users are skipped, so they are never hidden or
                // re-shown by this method.
                HashMap<String, CasUser> curUsers = new HashMap<String, CasUser>();
                try {
                    List<CasUser> currentUsers = CASConf.getDbHelper().getSimpleDao(CasUser.class).queryForAll();
                    for (CasUser u : currentUsers) {
                        if (u.getIsAdmin()) {
                            continue;
                        }
                        curUsers.put(u.getServerId(), u);
                    }
                } catch (SQLException e) {
                    throw new TechnicalException(e);
                }

                SyncDaoIfc<CasUser, CasUser> daoUser = getHelper().getSyncDao(CasUser.class);

                for (CasUser user : list) {
                    CasUser dbUser = curUsers.get(user.getServerId());
                    if (dbUser == null) {
                        // A server user with no local non-admin match is merged as new.
                        daoUser.mergeServer(user);
                        isSuccess = true;
                        SLog.i("User serverID=" + user.getServerId() + "added succesfully");
                    } else {
                        // A hidden local user is shown again with the local PIN cleared and the
                        // last sync date reset. The server PIN is only copied when the server sent
                        // one.
                        if (dbUser.getIsVisible() == false) {
                            dbUser.setIsVisible(true);
                            dbUser.setPin(null);
                            if (user.getServerPin() != null) {
                                dbUser.setServerPin(user.getServerPin());
                            }
                            dbUser.setLastSynchronizationDate(null);
                            DbAccess.update(dbUser);
                            isSuccess = true;
                            SLog.i("User serverID=" + user.getServerId() + " set to visible succesfully");
                        } else {
                            SLog.i("User serverID=" + user.getServerId() + " is already at database");
                        }
                    }
                    // Removing every matched user leaves only the local users absent from the
                    // server response in the map.
                    curUsers.remove(user.getServerId());
                }
                for (CasUser user : curUsers.values()) {
                    // Local non-admin users the server did not return are hidden, not deleted.
                    user.setIsVisible(false);
                    DbAccess.update(user);
                }
            } catch (Throwable e) {
                SLog.e("error registering user:", e);
                serviceMessanger.exception(new TechnicalException(e));
            }
            // `success` is true when at least one user was added or made visible again. Users
            // already visible leave it false.
            Intent intent = new Intent("SMOPA_SYNC_NEW_USER_REGISTRATION");
            intent.putExtra("success", isSuccess);
            CASConf.getAppContext().sendBroadcast(intent);
        } catch (TechnicalException e) {
            SLog.e("error getting entity:", e);
            serviceMessanger.exception(e);
        } catch (SQLException e) {
            SLog.e("error getting entity:", e);
            serviceMessanger.exception(new TechnicalException(e));
        }
        syncRequest.setNUT(null);
    }

    /**
     * Appends the page number to a filter. For example, null with counter 1 gives `page=1`, and
     * `username=a&PIN=b` with counter 2 gives `username=a&PIN=b&page=2`. A filter already
     * containing `page=` is returned as is.
     */
    private String getFilterWithPaging(String filter, int counter) {
        String filterWithPaging = filter;
        if (filterWithPaging == null) {
            filterWithPaging = "page=" + counter;
        } else if (!filterWithPaging.contains("page=")) {
            filterWithPaging += ("&" + "page" + "=" + counter);
        }
        return filterWithPaging;
    }

    /**
     * Downloads all pages for a sync table and maps them into entities. Technical and SQL errors
     * are reported to the messenger, and an empty list is returned, so callers cannot tell a
     * failure from an empty table.
     */
    public List getEntities(Integer syncEntityId, MapperIfc<?> mapper, String filter)
            throws TechnicalException, BusinessException, DeviceIsNotProperlyProvisionedException,
            DeviceIsAlreadyProvisionedException {
        try {
            int syncPageSize = getSyncPageSize();

            CasSyncTable sync = getHelper().getSimpleDao(CasSyncTable.class).queryForId(syncEntityId);

            List<Map<String, String>> propertyMap = new LinkedList<>();
            int counter = 1;
            do {
                propertyMap.addAll(restHttpClient.getData(sync.getUrl(), syncRequest,
                        getFilterWithPaging(filter, counter)));
                counter++;
            } while (propertyMap.size() == ((counter - 1) * syncPageSize));

            return mapper.getEntities(propertyMap);
        } catch (TechnicalException e) {
            SLog.e("error getting entity:", e);
            serviceMessanger.exception(e);
        } catch (SQLException e) {
            SLog.e("error getting entity:", e);
            serviceMessanger.exception(new TechnicalException(e));
        }
        return new ArrayList<>();
    }

    /**
     * Builds an item URL from the table URL and the entity's server ID, such as `/base` and ID 7
     * giving `/base/7`.
     */
    private String getUrlId(String url, ServerEntity entity) {
        return url + "/" + entity.getServerId();
    }

    /**
     * Stores the server transaction log on the request, keyed by `tr_id`. `sendEntities` requires
     * it before handling any entity left in the started state.
     */
    public void updateLastTransactions() throws TechnicalException, BusinessException,
            DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {
        LastTransactionMap map = new LastTransactionMap();
        List<Map<String, String>> ret = restHttpClient.getData("/core/transactionlog",
                syncRequest, null);
        for (Map<String, String> r : ret) {
            LastTransactionMap.Transaction tr = new LastTransactionMap.Transaction();
            tr.setTrID(r.get("tr_id"));
            // Status and update time are parsed with `MapperUtils`. A repeated `tr_id` replaces
            // the earlier entry in the map.
            tr.setStatusID(MapperUtils.parseInteger(r.get("status_id")));
            tr.setUpdatedAt(MapperUtils.parseDate(r.get("updated_at")));
            map.put(tr.getTrID(), tr);
        }
        syncRequest.setLastTransactionMap(map);
    }

    /**
     * Sends each pending entity for the table to the server and moves it through the started and
     * sent states. The server's final verdict is collected later by `processTransactions`.
     */
    public <B, V extends SyncEntity> void sendEntities(SyncDaoIfc<B, V> dao, Integer syncEntityId,
                                                           MapperIfc<B> mapper, CasUser userDataSync) throws TechnicalException,
            BusinessException, DeviceIsNotProperlyProvisionedException,
            DeviceIsAlreadyProvisionedException {

        // Nothing is sent when there is no mapper or the mapper allows neither PUT nor POST.
        if (mapper == null || (!mapper.allowPUT() && !mapper.allowPOST())) {
            SLog.w("Cannot send enties for " + dao + " syncEntityId=" + syncEntityId + " mapper="
                    + mapper + ". Bacause mapper=null or PUT and POST are not supported.");
            return;
        }

        try {
            List<V> toBeSync = dao.getToBeSynchronized(userDataSync);
            if (toBeSync.isEmpty()) {
                SLog.i("Nothing to send for TableID: " + syncEntityId);
                return;
            }
            CasSyncTable sync = getHelper().getSimpleDao(CasSyncTable.class).queryForId(
                    syncEntityId);
            // The table ID travels with every request sent below.
            syncRequest.setTableId(syncEntityId);

            for (V vEntity : toBeSync) {
                // An entity left in the started state may already have reached the server on an
                // earlier run. The last transaction map decides whether it is simply marked sent
                // without resending.
                if (dao.getTransactionStatusID(vEntity) == CasTransactionStatus.TRANSACTION_STARTED) {
                    LastTransactionMap map = syncRequest.getLastTransactionMap();
                    if (map == null) {
                        throw new TechnicalException(
                                "LastTransactionMap wasn't updated. It's should be updated before sending any data.");
                    }
                    if (map.isTransactionSuccesed(vEntity.getTransactionId())) {
                        SLog.w("Entiy is already on server. Setting SUCCESS flag.");
                        dao.sent(vEntity);
                        continue;
                    }
                }

                // A transaction ID is assigned before each send and recorded as started. If
                // sending then fails, the entity is found in the started state on the next run.
                dao.setTransactionId(vEntity, syncEntityId);
                syncRequest.setEntity(vEntity);
                syncRequest.setTransactionTime(vEntity.getUpdated());
                dao.transactionStarted(vEntity);
                Map<String, String> data = mapper.getPairs(dao.getBaseEntity(vEntity), vEntity
                        .getType().getId());
                try {
                    // PUT is only used for updates that already have a server ID; the target is
                    // `url/serverId`.
                    if ((vEntity.getType().getId() == CasSyncType.UPDATE)
                            && (vEntity.getServerId() != null) && mapper.allowPUT()) {
                        restHttpClient.sendData(data, getUrlId(sync.getUrl(), vEntity),
                                RestHttpClientOld.REQ_PUT, syncRequest);
                    }
                    // Creates are POSTed to the table URL itself.
                    if ((vEntity.getType().getId() == CasSyncType.CREATE)
                            && mapper.allowPOST()) {
                        restHttpClient.sendData(data, sync.getUrl(),
                                RestHttpClientOld.REQ_POST, syncRequest);
                    }

                    // Only reached when the requests above did not throw. Marking the entity sent
                    // queues it for the status check in `processTransactions`.
                    dao.sent(vEntity);
                } catch (TechnicalException e) {
                    // The entity stays in the started state, and the loop continues with the next
                    // entity.
                    SLog.e("error sending entity:", e);
                    serviceMessanger.exception(e);
                } catch (TransactionIDAlreadyExistsException e) {
                    // Only logged: the entity is not marked sent, and the loop moves on.
                    SLog.e("error sending entity: Transaction ID already exists at server.");
                }
            }

        } catch (SQLException e) {
            throw new TechnicalException(e);
        } finally {
            // Runs on every exit so later requests do not carry this table's last entity or time.
            syncRequest.setEntity(null);
            syncRequest.setTransactionTime(null);
        }
    }

    /**
     * Joins the entities' transaction IDs with commas, for example two IDs "a1" and "b2" give
     * `tr_id=a1,b2`. An empty list gives `tr_id=`.
     */
    public <V extends SyncEntity> String getTransactionFilter(List<V> list) {
        String filter = "tr_id=";
        for (int i = 0; i < list.size(); i++) {
            if (i != 0)
                filter += ",";
            filter += list.get(i).getTransactionId();
        }
        return filter;
    }

    /**
     * Asks the transaction log table for the entries matching the given entities' transaction IDs
     * and returns them mapped.
     */
    public <B, V extends SyncEntity> List<TransactionLog> querryTransactions(
            List<SyncEntity> list)
            throws TechnicalException, BusinessException,
            DeviceIsNotProperlyProvisionedException,
            DeviceIsAlreadyProvisionedException {
        String filter = getTransactionFilter(list);
        // make request to server here
        return getEntities(
                SyncTableId.TRANSACTION_LOG, new TransactionLogMapper(getHelper()),
                filter);
    }

    /**
     * Reads the server status of every entity marked sent and moves each one to processed, resend
     * or duplicate. Batch processing errors are passed to the worker callback.
     */
    public <B, V extends SyncEntity> void processTransactions(SyncWorker callback,
                                                                  SyncDaoIfc<B, V> dao, Integer syncEntityId) throws TechnicalException,
            BusinessException, DeviceIsNotProperlyProvisionedException,
            DeviceIsAlreadyProvisionedException {
        List<V> sentList = dao.getSent();
        if (sentList.isEmpty()) {
            return;
        }

        Map<String, V> sentMap = new HashMap<>();
        for (V version : sentList) {
            // Keyed by transaction ID, so a repeated ID keeps only the last entity with it.
            sentMap.put(version.getTransactionId(), version);
        }

        String filter = getTransactionFilter(sentList);
        // make request to server here
        List<TransactionLog> transactions = getEntities(
                SyncTableId.TRANSACTION_LOG, new TransactionLogMapper(getHelper()),
                filter);

        for (TransactionLog t : transactions) {
            // A log entry's server ID is matched against the local transaction ID. Entries for
            // unknown IDs are logged and skipped.
            if (!sentMap.containsKey(t.getServerId())) {
                SLog.e("cannot find entity for transaction: " + t.getServerId());
                continue;
            }
            V version = sentMap.get(t.getServerId());
            switch (t.getStatusId()) {
                // A successful single or batch transaction is final; the entity is marked
                // processed.
                case CasTransactionStatus.SUCCESS:
                case CasTransactionStatus.BATCH_PROCESSED:
                    dao.processed(version);
                    break;
                case CasTransactionStatus.ERROR:
                case CasTransactionStatus.INCOMPLETE:
                    dao.resend(version);
                    break;
                // The server reported the transaction as a duplicate, and the DAO decides how to
                // record that.
                case CasTransactionStatus.DUPLICATE:
                    dao.duplicate(version);
                    break;
                // Batch validation, XML and decryption errors are handled like plain errors: the
                // entity is queued to be sent again.
                case CasTransactionStatus.BATCH_VALIDATION_ERROR:
                case CasTransactionStatus.BATCH_XML_ERROR:
                case CasTransactionStatus.BATCH_DECRYPTION_ERROR:
                    dao.resend(version);
                    break;
                case CasTransactionStatus.BATCH_PROCESSING_ERROR:
                    // Only this status is handed to the worker; the entity's local state is left
                    // unchanged here.
                    callback.batchProcessingError(t);
                    break;
                default:
                    // Entities with unknown status codes keep their sent state and are checked
                    // again on the next call.
                    SLog.e("unsuported status code " + t.getStatusId().toString());
            }
        }
    }

    /**
     * PUTs the device's provisioning data to the provision table URL plus the provision's server
     * ID. The current entity is cleared so the request carries no entity from an earlier send.
     */
    public void uploadDevicePublicKeys(Provision provision) throws TechnicalException,
            BusinessException, DeviceIsNotProperlyProvisionedException,
            DeviceIsAlreadyProvisionedException {
        try {
            CasSyncTable provTab = getHelper().getSimpleDao(CasSyncTable.class).queryForId(SyncTableId.PROVISION);
            String url = provTab.getUrl();
            syncRequest.setTableId(SyncTableId.PROVISION);
            syncRequest.setEntity(null);
            ProvisionMapper mapper = new ProvisionMapper(helper);
            // Mapped with type ID 0.
            Map<String, String> data = mapper.getPairs(provision, 0);
            restHttpClient.sendData(data, getUrlId(url, provision),
                    RestHttpClientOld.REQ_PUT, syncRequest);
        } catch (SQLException e) {
            // Every failure is rethrown as a `TechnicalException`, including an existing
            // `TechnicalException`, which is wrapped again.
            throw new TechnicalException(e);
        } catch (TechnicalException e) {
            throw new TechnicalException(e);
        } catch (TransactionIDAlreadyExistsException e) {
            throw new TechnicalException(e);
        }
    }

    public Provision downloadServerPublicKey() throws TechnicalException,
            BusinessException, DeviceIsNotProperlyProvisionedException,
            DeviceIsAlreadyProvisionedException {
        // Uses the first provision row the server returns. Because `getEntities` returns an empty
        // list on reported errors, a download failure also ends in the exception below.
        List<Provision> serverKeys = getEntities(
                SyncTableId.PROVISION, new ProvisionMapper(
                        getHelper()), null);
        if (serverKeys.isEmpty()) {
            throw new TechnicalException("No server public key received");
        }
        return serverKeys.get(0);
    }

    public void sendProvisioningStatus() throws TechnicalException, BusinessException,
            DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {
        String response = null;
        try {
            // POSTs an empty body to the confirmation endpoint; the response text is what gets
            // checked.
            response = restHttpClient.sendData(new HashMap<String, String>(),
                    "/device/proconfirm", RestHttpClientOld.REQ_POST, syncRequest);
        } catch (TransactionIDAlreadyExistsException e) {
            SLog.e("error sending entity: Transaction ID already exists at server.");
            throw new TechnicalException(e);
        }
        SLog.i("sendProvStatus: " + response);
        // Accepted when the response text contains either "200" or "OK" anywhere.
        if (!response.contains("200") && !response.contains("OK")) {
            throw new TechnicalException("Status not updated on the server");
        }
    }

    /**
     * Fetches license metadata from sync table 6 and checks the stored license text against the
     * server's signature. Only when that check fails does it download, verify and store the new
     * license, signature and key. It returns null when nothing changed.
     */
    public String updateLicenseFile() throws TechnicalException, BusinessException,
            DeviceIsNotProperlyProvisionedException, DeviceIsAlreadyProvisionedException {
        new EncryptionManager(helper);
        try {
            // download meta data about new license from server
            List<License> licenses = getEntities(6,
                    new LicenseMapper(getHelper()), null);
            if (licenses.isEmpty()) {
                SLog.i("empty license file downloaded from server. Nothing to do.");
                return null;
            }
            // Only the first license entry is used.
            License license = licenses.get(0);
            SLog.i("license signature from server" + license.getSignature());
            // verify old file with signature from actual server
            CasApiSetting currLicenseSetting = (CasApiSetting) helper.getSimpleDao(
                    CasApiSetting.class).queryForId(16);
            // The signature is URL-decoded, then base64url-decoded, before verification. The
            // stored license text is verified as the bytes of the string in the platform default
            // charset.
            Boolean verified = EncryptionManager.verify(
                    new ByteArrayInputStream(currLicenseSetting.getValue().getBytes()),
                    EncryptionManager
                            .base64UrlDecode(EncryptionManager.urlDecode(license.getSignature())));
            SLog.i("license verification: " + verified.toString());
            // if data are verified, then there is nothing new
            if (verified) {
                // The stored license already matches the current signature, so nothing is
                // downloaded.
                return null;
            }
            // otherwise download the new license file from server
            syncRequest.setEntity(null);
            InputStream licenseStream = restHttpClient.downloadFile(syncRequest, license.getUrl());
            String newLicense = convertStreamToString(licenseStream);
            SLog.i("new license: " + newLicense);
            // A blank download is an error, so the stored license is never replaced by empty text.
            if ("".equals(newLicense.trim())) {
                throw new TechnicalException("Error during download of license file. License file empty");
            }
            // verify the downloaded file with the signature from the server before storing it
            Boolean newVerified = EncryptionManager.verify(
                    new ByteArrayInputStream(newLicense.getBytes()),
                    EncryptionManager
                            .base64UrlDecode(EncryptionManager.urlDecode(license.getSignature())));
            SLog.i("new license verification: " + newVerified.toString());
            // The new file is rejected unless the same signature verifies it, so the stored
            // license only changes to signed content.
            if (!newVerified) {
                throw new TechnicalException("Error during download of license file. License signature does not match");
            }
            // Writes the license text first, then the signature, then the key, each as a separate
            // update. A failure between steps leaves the earlier updates in place.
            currLicenseSetting.setValue(newLicense);
            helper.getSimpleDao(CasApiSetting.class).update(currLicenseSetting);
            // now update signature
            CasApiSetting currSignatureSetting = (CasApiSetting) helper.getSimpleDao(
                    CasApiSetting.class).queryForId(25);
            currSignatureSetting.setValue(license.getSignature());
            helper.getSimpleDao(CasApiSetting.class).update(currSignatureSetting);
            // update encryption key
            CasApiSetting currEKeySetting = (CasApiSetting) helper.getSimpleDao(
                    CasApiSetting.class).queryForId(26);
            currEKeySetting.setValue(license.getEKey());
            helper.getSimpleDao(CasApiSetting.class).update(currEKeySetting);

            // Returns the text just stored, which equals the downloaded license.
            return currLicenseSetting.getValue();
        } catch (SQLException e) {
            throw new TechnicalException(e);
        } catch (IOException e) {
            throw new TechnicalException(e);
        }
    }

    /**
     * Reads the whole stream as UTF-8 into a string and always closes the input stream. A null
     * stream gives an empty string.
     */
    public String convertStreamToString(InputStream is) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                // The reader buffers 8192 characters, and each read moves up to 1024 into the
                // writer.
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8192);
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }

    /**
     * Reads the stored page size. A missing row, null value or any other error is logged and 100
     * is returned, so paging always has a size.
     */
    protected int getSyncPageSize() {
        try {
            CasApiSetting syncPageSizeSetting = helper
                    .getSimpleDao(CasApiSetting.class).queryForId(CasApiSetting.ID_SYNC_PAGE_SIZE);
            if (syncPageSizeSetting.getValue() != null) {
                return syncPageSizeSetting.getIntValue();
            } else {
                // Thrown only to reach the shared fallback below.
                throw new Exception("Server Sync Page Size setting inside database is NULL.");
            }
        } catch (Exception e) {
            SLog.e(
                    "Error while trying to get server page size from local database. Using default value="
                            + 100
                            + ".", e);
            return 100;
        }
    }

    public SyncRequest getSyncRequest() {
        return syncRequest;
    }

    public void setSyncRequest(SyncRequest syncRequest) {
        this.syncRequest = syncRequest;
    }

    public void autoChooseServer() throws BusinessException {
        // Lets the HTTP client pick the server for the current request, which must already be set.
        restHttpClient.determineServer(syncRequest);
    }

    public void onDestroy() {
        SLog.i("RestManager onDestroy()");
        // The client is destroyed once and the field is cleared, so a second call only logs.
        if (restHttpClient != null) {
            restHttpClient.destroy();
            restHttpClient = null;
        }
    }

    private DatabaseHelper getHelper() {
        return helper;
    }
}
