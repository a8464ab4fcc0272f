/*
 * Keeps the logged-in CasUser in a static field and persists its id under "userId" in the
 * "SmopaBaseActivity" shared preferences, so getUser can reload the user from the database after
 * the field is empty. login writes the id, loads the user and sets the SConf user id; logout
 * clears only the field and the SConf id, leaving the stored id, so a later getUser reloads that
 * same user. Both database access and preferences depend on CASConf having its context and
 * database helper set.
 */
package com.zaldedor.cas.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.dao.ClientDaoIfc;
import com.zaldedor.cas.orm.dao.SimpleDaoIfc;
import com.zaldedor.cas.orm.entity.core.CasUser;

import java.sql.SQLException;

/**
 * Manager for the logged user.
 * The logged user's id is kept in sharedPreferences.
 *
 */
public class UserManager {

    private static CasUser user;
    private static SimpleDaoIfc<CasUser> userDao;

    protected UserManager() {
    }

    /**
     * Get Logged User
     */
    public static CasUser getUser() {
        // Restores the user from the stored id when the field is empty.
        if (user == null){
            getUserFromSharedPrefs();
        }

        if (user == null) {
            SLog.i("getUser()==null.");
        } else {
            try {
                if (userDao == null)
                    userDao = CASConf.getDbHelper().getSimpleDao(CasUser.class);

                // Reloads the entity's fields from the database on every call; a failure is only
                // logged and the previously loaded object is returned.
                userDao.refresh(user);
            } catch (Throwable e) {
                SLog.e(e);
            }
        }
        return user;
    }

    public static String getUserDisplayName() {
        // Reads the field directly without restoring from preferences, so it returns "" until
        // getUser or login has loaded a user.
        if (user == null)
            return "";
        if (isAdmin()) {
            return user.getFirstName();
        } else {
            // Non-admins show last name first, for example "Doe John"; admins show only "John".
            return user.getLastName() + " " + user.getFirstName();
        }
    }

    /**
     * Stores the user id and loads the user as the logged user.
     *
     * @param userId
     * @throws TechnicalException
     */
    public static void login(Integer userId) throws TechnicalException {
        // The id is stored before the query, so a failed lookup still leaves it in preferences
        // while SConf keeps its old id.
        saveUserToSharedPrefs(userId);

        if (userDao == null)
            userDao = CASConf.getDbHelper().getSimpleDao(CasUser.class);

        try {
            user = userDao.queryForId(userId);

            // If no row matches, user is null, this call throws and the error surfaces as a
            // TechnicalException.
            SLog.i("Logged user serverid: " + user.getServerId() + " username: " + user.getUsername());


        } catch (Throwable e) {
            throw new TechnicalException(e);
        }

        SConf.setUserID(userId);
    }

    public static boolean isAdmin() {
        if (user == null)
            return false;
        Boolean ret = user.getIsAdmin();
        // A missing flag counts as not admin.
        if (ret == null)
            return false;
        return ret;

    }

    public static void logout() {
        SLog.d("logout");
        user = null;
        SConf.setUserID(0);
    }

    public static void refreshUser() throws TechnicalException,
            SQLException {
        // getUser restores and refreshes first; the id is then queried again through the client
        // DAO, which replaces the object.
        user = getUser();
        if (user != null) {
            int userId = user.getId();

            ClientDaoIfc<CasUser> userDao = CASConf.getDbHelper().getClientDao(CasUser.class);

            user = userDao.queryForId(userId);
        }
    }

    private static void saveUserToSharedPrefs(int userId) {
        // We need an Editor object to make preference changes.
        SharedPreferences sharedPrefs = CASConf.getAppContext()
                .getSharedPreferences("SmopaBaseActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // commit writes synchronously before returning.
        editor.putInt("userId", userId);
        // Commit the edits!
        editor.commit();
    }

    private static void getUserFromSharedPrefs() {
        try{
            SharedPreferences sharedPrefs = CASConf.getAppContext()
                    .getSharedPreferences("SmopaBaseActivity", Context.MODE_PRIVATE);
            // -1 marks no stored user; any non-negative id is looked up, and an exception leaves
            // user null after logging.
            int userID = sharedPrefs.getInt("userId", -1);
            SLog.i("UserID from prefs=" + userID);
            if (userID >= 0) {
                ClientDaoIfc<CasUser> userDao = CASConf.getDbHelper().getClientDao(CasUser.class);
                user = userDao.queryForId(userID);
            }
        }catch (Exception e) {
            SLog.e("Cannot get user from SharedPreferences: ", e);
        }
    }
}
