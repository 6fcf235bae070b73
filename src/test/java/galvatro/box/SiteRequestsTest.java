/*
 * Checks the requests the app makes to SiteServer. These are the token registration at start,
 * stored under the trg/tri pair that device builds, its timed retries while the site is down, and
 * error reports.
 */
package galvatro.box;

import androidx.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import galvatro.site.SiteServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SiteRequestsTest extends AppTest {
    /**
     * Builds the same key that SiteServer uses in tokens, so GetAppGuid and GetAppId must match
     * the trg and tri headers the app sends.
     */
    String device() { return AppSettings.GetAppGuid(app) + "/" + AppSettings.GetAppId(app); }

    @Test
    public void registersTheTokenAtStartOnce() {
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, site.tokens.get(device()));
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString("CToken", null));

        // Checking the same token again sends nothing, because it matches CToken, so the server
        // still counts one request.
        Utils.CheckToken(app, token);
        idle();
        assertEquals(1, site.requests.size());
    }

    @Test
    public void retriesTheTokenAfterTwoThenFourSeconds() throws Exception {
        // The server is down for the first try and for the retry two seconds later. It is back
        // before the next retry four seconds after that, so the token appears at six seconds and
        // not at five.
        site.close();
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("new-token");
        idle();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        site = new SiteServer(app.getString(R.string.GeneralDomain));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(site.tokens.isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("new-token", site.tokens.get(device()));
    }

    @Test
    public void reportsAnErrorToTheSite() {
        Utils.SendErrorToServer(new IllegalStateException("disk full"), app);
        assertEquals("java.lang.IllegalStateException: disk full", site.errors.get(0));
    }
}
