/*
 * Launches MainActivity and checks its first load: the login page under the Domain string, sent
 * with the tri, trf and trg headers. It also checks that trg keeps its value from one launch to
 * the next, that file URLs get no extra access in the WebView settings, that the user agent ends
 * with the two agent strings, and that the default notification channel exists.
 */
package galvatro.box;

import android.app.NotificationManager;
import android.webkit.WebSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {
    @Test
    public void opensTheLoginPageWithTheHeaders() {
        ShadowWebView webView = shadowOf(launch(MainActivity.class));
        assertEquals(app.getString(R.string.Domain) + "/account/login.aspx", webView.getLastLoadedUrl());
        Map<String, String> headers = webView.getLastAdditionalHttpHeaders();
        assertEquals(ANDROID_ID, headers.get("tri"));
        assertEquals(app.getString(R.string.IdFireBase), headers.get("trf"));
        assertNotNull(headers.get("trg"));
        // A second launch must send the same trg, so the value persists between launches and is
        // not made fresh each time.
        assertEquals(headers.get("trg"), shadowOf(launch(MainActivity.class)).getLastAdditionalHttpHeaders().get("trg"));

        WebSettings settings = launch(MainActivity.class).getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
        String agent = settings.getUserAgentString();
        // The two agent strings are appended after the WebView's own agent, in that order and
        // joined by a space.
        assertTrue(agent, agent.endsWith(app.getString(R.string.SpecificAgent) + " " + app.getString(R.string.GenericAgent)));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(app.getString(R.string.channel_default_IdAndName)));
    }
}
