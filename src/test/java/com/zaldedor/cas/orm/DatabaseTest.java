package com.zaldedor.cas.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import com.zaldedor.cas.R;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.orm.db.databaseaccess.DatabaseAccessManager;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.orm.entity.internal.CasSyncTable;
import com.zaldedor.cas.orm.entity.internal.CasSyncType;
import com.zaldedor.cas.orm.entity.internal.SyncTableId;
import com.zaldedor.configlib.manager.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /** Starts the library's database the way an app does. */
    static void open(int version, DbUpdaterIfc updater) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        CASConf.setAppContext(c);
        CASConf.setDefaultConfigurationResource(R.raw.cas_configuration);
        DatabaseHelper.init(version, new DaoBaseFactory());
        DatabaseAccessManager.initDatabase(version, null, updater);
        ConfigManager.instance.init(c, () -> CASConf.getDbHelper().getReadableDatabase(), R.raw.cas_configuration);
        DatabaseAccessManager.setContext(c);
        ConfigManager.instance.mergeMetadataWithDatabase();
    }

    static void close() {
        DatabaseAccessManager.setContext(null);
        DatabaseHelper.resetStatic();
    }

    static String one(String sql) {
        Cursor cursor = CASConf.getDbHelper().getWritableDatabase().rawQuery(sql, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Before
    public void setUp() throws Exception {
        open(1, null);
    }

    @After
    public void tearDown() {
        close();
    }

    @Test
    public void firstOpenCreatesEveryTableAndSeedsTheRowsReadById() throws Exception {
        DatabaseHelper helper = CASConf.getHelper();
        for (String table : DatabaseAccessManager.getAllTables().keySet()) {
            assertEquals(table, "0", one("SELECT count(*) FROM plaintext." + table + " WHERE id < 0"));
        }
        CasSyncTable location = helper.getSimpleDao(CasSyncTable.class).queryForId(SyncTableId.CAC_LOCATION);
        assertEquals("/master/location", location.getUrl());
        assertEquals("2", one("SELECT type FROM cas_synctable WHERE id = 13"));
        assertEquals("UPDATE", helper.getSimpleDao(CasSyncType.class).queryForId(CasSyncType.UPDATE).getName());
        assertEquals("1990-01-01 00:00:00", helper.getSimpleDao(CasApiSetting.class).queryForId(4).getValue());
        assertEquals("1", one("PRAGMA plaintext.user_version"));
    }

    @Test
    public void raisingTheVersionRunsThePatchesAndTheAppUpdaterOnce() throws Exception {
        CASConf.getDbHelper().getWritableDatabase().execSQL("UPDATE cas_apisetting SET value = '7' WHERE id = 2");
        close();
        final List<String> calls = new ArrayList<String>();
        DbUpdaterIfc updater = new DbUpdaterIfc() {
            public void updateStructure(SQLiteDatabase db, int oldVersion, int newVersion) {
                calls.add("structure " + oldVersion + ">" + newVersion);
                db.execSQL("CREATE TABLE plaintext.app_table (id INTEGER)");
            }

            public void updateContent(SQLiteDatabase db, int oldVersion, int newVersion) {
                calls.add("content " + oldVersion + ">" + newVersion);
            }
        };
        open(3, updater);
        close();
        open(3, updater);
        assertEquals(Arrays.asList("structure 1>3", "content 1>3"), calls);
        assertEquals("3", one("PRAGMA plaintext.user_version"));
        assertEquals("0", one("SELECT count(*) FROM app_table"));
        assertEquals("7", one("SELECT value FROM cas_apisetting WHERE id = 2"));
        assertNull(one("SELECT regions FROM cas_user"));
    }
}
