/*
 * Checks UserManager's login, display name, admin flag, refresh from the database and logout
 * against CasUser rows. users() seeds two users, and tearDown logs out so a login never carries
 * over into the next test.
 */
package com.zaldedor.cas.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.dao.SimpleDaoIfc;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.example.ExampleApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class UserManagerTest {

    @After
    public void tearDown() {
        UserManager.logout();
    }

    private static SimpleDaoIfc<CasUser> users() throws Exception {
        SimpleDaoIfc<CasUser> users = CASConf.getDbHelper().getSimpleDao(CasUser.class);
        // User 7 has a first and last name, is not an admin, and is made visible.
        CasUser ann = new CasUser(7, "Ann", "Lee", null, null, false, false);
        ann.setIsVisible(true);
        users.create(ann);
        // User 8 has only the name Root and, as the test shows, is an admin.
        users.create(new CasUser(8, "Root", false, true, true));
        return users;
    }

    @Test
    public void logsInShowsTheUserRefreshesAndLogsOut() throws Exception {
        SimpleDaoIfc<CasUser> users = users();
        UserManager.login(7);
        // The display name puts the last name first: Lee, then Ann.
        assertEquals("Lee Ann", UserManager.getUserDisplayName());
        assertFalse(UserManager.isAdmin());

        CasUser changed = users.queryForId(7);
        changed.setLastName("Park");
        users.update(changed);
        // refreshUser reloads the row, so the changed last name gives "Park Ann".
        UserManager.refreshUser();
        assertEquals("Park Ann", UserManager.getUserDisplayName());

        users.deleteById(7);
        UserManager.refreshUser();
        // Once the row is deleted, refreshing leaves no user at all.
        assertNull(UserManager.getUser());

        UserManager.login(8);
        assertTrue(UserManager.isAdmin());
        // With a single name there is no extra space.
        assertEquals("Root", UserManager.getUserDisplayName());
        UserManager.logout();
        // After logout the display name is an empty string, not null.
        assertEquals("", UserManager.getUserDisplayName());
        // the saved id brings the same user back
        assertEquals(Integer.valueOf(8), UserManager.getUser().getId());
    }

    @Test(expected = TechnicalException.class)
    public void anUnknownUserCannotLogIn() throws Exception {
        users();
        // No row has id 99, so login must throw TechnicalException.
        UserManager.login(99);
    }
}
