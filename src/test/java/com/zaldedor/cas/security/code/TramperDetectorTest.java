/*
 * Runs the tamper check against the test build and inspects the reports it files. At least one
 * must be filed: the first carries "ERROR #2" with the configured primary sync server address, and
 * the last "ERROR #6".
 */
package com.zaldedor.cas.security.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.bugsense.trace.BugSenseHandler;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.example.ExampleApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class TramperDetectorTest {

    @Test
    public void aBuildThatIsNotTheSignedReleaseIsReported() {
        // The report list is static, so it is cleared first; otherwise reports from earlier tests
        // in the same process would shift the first and last positions checked below.
        BugSenseHandler.REPORTS.clear();
        TramperDetector.checkTramper(RuntimeEnvironment.getApplication());

        assertTrue(BugSenseHandler.REPORTS.toString(), BugSenseHandler.REPORTS.size() > 0);
        Map<String, String> report = BugSenseHandler.REPORTS.get(0);
        assertEquals(BugSenseHandler.REPORTS.toString(), "ERROR #2", report.get("message"));
        assertEquals(SConf.getString("SYNC_PRIMARY_SERVER_IP"), report.get("sync_primary_server_ip"));
        // res/raw/smopa here is not the release's 281-byte resource
        assertEquals(BugSenseHandler.REPORTS.toString(), "ERROR #6",
                BugSenseHandler.REPORTS.get(BugSenseHandler.REPORTS.size() - 1).get("message"));
    }
}
