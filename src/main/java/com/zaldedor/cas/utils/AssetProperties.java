/*
 * Reads Java properties files bundled in the app's assets: loadProperty parses a whole file, and
 * getProperty looks up one key in it. Each getProperty call reopens and reparses the file. Both
 * methods turn a missing file or key into an empty result instead of an exception.
 */
package com.zaldedor.cas.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.zaldedor.cas.log.app.SLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AssetProperties {

    private AssetProperties() {
    }

    public static String getProperty(Context appContext, String assetFileName, String key) {
        final Properties properties = loadProperty(appContext, assetFileName);
        if (properties == null) return "";

        final String value = properties.getProperty(key);
        if (value == null)
            return "";
        else
            return value;
    }

    /**
     * Returns an empty Properties object when the asset can't be opened or read, so callers never
     * get null.
     */
    public static Properties loadProperty(Context appContext, String assetFileName) {
        final Properties properties = new Properties();
        try {
            SLog.i("loading propert: " + assetFileName);
            Resources resources = appContext.getResources();
            AssetManager assetManager = resources.getAssets();
            InputStream is = assetManager.open(assetFileName);
            try {
                properties.load(is);
            } finally {
                is.close();
            }
        } catch (IOException ex) {
            SLog.e(ex);
        }
        return properties;
    }

}
