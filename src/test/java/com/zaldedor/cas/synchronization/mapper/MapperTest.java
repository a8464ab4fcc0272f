/*
 * Checks that the synchronization mappers turn entities into the string pairs exchanged with the
 * server, and turn those pairs back into entities. The first test sends a soft-deleted GPS row
 * through getPairs and getEntity. The second installs its own DAO factory so that a phone number
 * parsed from server JSON can find its country by the country's server id. Only DatabaseHelper
 * keeps static state across tests, and tearDown resets it after every test.
 */
package com.zaldedor.cas.synchronization.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.j256.ormlite.support.ConnectionSource;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.orm.DaoBaseFactory;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.dao.SyncDaoIfc;
import com.zaldedor.cas.orm.dao.VersionDaoImpl;
import com.zaldedor.cas.orm.entity.SyncEntity;
import com.zaldedor.cas.orm.entity.internal.SyncTableId;
import com.zaldedor.cas.orm.entity.versioned.CacCountry;
import com.zaldedor.cas.orm.entity.versioned.CacCountryConverter;
import com.zaldedor.cas.orm.entity.versioned.CacCountryVersion;
import com.zaldedor.cas.orm.entity.versioned.CacGps;
import com.zaldedor.cas.orm.entity.versioned.CacPhonenumber;
import com.zaldedor.cas.synchronization.service.DatabaseTriggerIfc;
import com.zaldedor.cas.utils.webservices.RestHttpClient;
import com.zaldedor.example.ExampleApplication;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rows between the device and the server, as the mappers turn them into fields and back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class MapperTest {

    @After
    public void tearDown() {
        // Without this reset, the DAO factory that DatabaseHelper.init installs in the
        // phone-number test would still be in place for whichever test runs next.
        DatabaseHelper.resetStatic();
    }

    @Test
    public void anUpdateOfADeletedGpsRecordCarriesTheDeletion() throws Exception {
        // Only the server id and the deletion time are set, so the round trip below depends on
        // deleted_at alone.
        CacGps gps = new CacGps();
        gps.setServerId("G1");
        gps.setDeletedAt(new Date(1700000000000L));
        Map<String, String> pairs = new CacGpsMapper(CASConf.getDbHelper()).getPairs(gps, 4);
        // The pairs must carry deleted_at at all. Parsing them back with a fresh mapper instance
        // shows that the date comes from the pairs and not from any state held by the mapper.
        assertNotNull(pairs.get("deleted_at"));
        // 1700000000000 ends in 000, so the time has no millisecond part. This assertion would
        // therefore still pass if the pair format kept only whole seconds.
        assertEquals(gps.getDeletedAt(), new CacGpsMapper(CASConf.getDbHelper()).getEntity(pairs).getDeletedAt());
    }

    @Test
    public void aPhoneNumberFromTheServerKeepsItsCountry() throws Exception {
        // the country DAO, as the application's DaoFactoryIfc gives the DAO of a master table
        DatabaseHelper.init(ExampleApplication.DB_VERSION, new DaoBaseFactory() {
            @SuppressWarnings("unchecked")
            @Override
            public <B, V extends SyncEntity> SyncDaoIfc<B, V> getDao(Class<B> baseClazz,
                    ConnectionSource connectionSource, DatabaseTriggerIfc databaseTrigger) throws SQLException {
                // Only CacCountry gets a versioned DAO here. Every other class falls through to
                // the default factory below.
                if (baseClazz.equals(CacCountry.class)) {
                    // The cast is unchecked because the compiler cannot prove that B and V are
                    // CacCountry and CacCountryVersion. The equals check above makes that hold at
                    // run time.
                    return (SyncDaoIfc<B, V>) new VersionDaoImpl<CacCountry, CacCountryVersion, CacCountryConverter>(
                            connectionSource, new CacCountryConverter(), CacCountry.class, CacCountryVersion.class,
                            databaseTrigger, SyncTableId.CAC_COUNTRY);
                }
                return super.getDao(baseClazz, connectionSource, databaseTrigger);
            }
        });
        DatabaseHelper helper = CASConf.getDbHelper();
        SyncDaoIfc<CacCountry, CacCountryVersion> countries = helper.getSyncDao(CacCountry.class);
        CacCountry austria = new CacCountry();
        austria.setServerId("C-AT");
        austria.setCode("AT");
        // mergeServer stores the country as a server row, so the mapper can resolve the server id
        // C-AT that the JSON refers to.
        countries.mergeServer(austria);

        // country_id in the JSON matches the server id stored above, and the mapper has to turn it
        // into a reference to that local row.
        List<CacPhonenumber> phones = new CacPhonenumberMapper(helper).getEntities(RestHttpClient.convertPairsFromJson(
                "[{\"id\":\"P1\",\"number\":\"+43 1 234567\",\"category\":\"office\",\"country_id\":\"C-AT\"}]"));
        assertEquals(1, phones.size());
        CacCountry country = phones.get(0).getCountry();
        assertNotNull(country);
        // The reference coming from the mapper may hold only the row's id, so it is refreshed from
        // the database before its code is compared.
        helper.getSimpleDao(CacCountry.class).refresh(country);
        assertEquals("AT", country.getCode());
    }
}
