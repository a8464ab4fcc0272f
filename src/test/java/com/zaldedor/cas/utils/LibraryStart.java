package com.zaldedor.cas.utils;

import android.app.Application;
import android.content.Context;

import com.zaldedor.cas.R;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.orm.DaoBaseFactory;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.db.databaseaccess.DatabaseAccessManager;
import com.zaldedor.cas.utils.interfaces.ProgressListener;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the library for a test the way an app does (settings metadata, DAO factory, database,
 * CASConf's two init steps), on the test's new application.
 */
public class LibraryStart {

    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        CASConf.resetConfigured();
        DatabaseAccessManager.setContext(null);
        DatabaseHelper.resetStatic();
        CASConf.setDefaultConfigurationResource(R.raw.cas_configuration);
        DatabaseHelper.init(1, new DaoBaseFactory());
        DatabaseAccessManager.initDatabase(1, null, null);
        CASConf conf = new CASConf() {
            @Override
            protected void initApplication(Context appContext) {
            }

            @Override
            protected void initApplicationBackground(Context appContext, ProgressListener progress) {
            }
        };
        conf.initAll(app);
        conf.initBackgroundAll(app, null);
        return app;
    }
}
