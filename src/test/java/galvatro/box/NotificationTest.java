/*
 * Hands RemoteMessages straight to MyFirebaseMessagingService.onMessageReceived. It then checks
 * the notification posted, the delivery confirmed to the site, and that NotificationActivity opens
 * the page from the tap intent. push gives each message the same wb-t and wb-i data and returns
 * the shadow NotificationManager, where each notification is found by the message's tag and id 0.
 */
package galvatro.box;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends AppTest {
    static final String URL = "http://localhost:8765/news/12";

    ShadowNotificationManager push(String tag, String url, String color) {
        Map<String, String> data = new HashMap<>();
        data.put("wb-t", "T 1");
        data.put("wb-i", "I&2");
        data.put("Url", url);
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage("m1", data, new RemoteMessage.Notification("Entreno", "Hoy a las 7", tag, color)));
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void postsTheNotificationThatOpensItsPage() {
        Notification notification = push("n1", URL, "#CC0000").getNotification("n1", 0);
        assertEquals("T 1,I&2", site.delivered.get(0));
        assertEquals(app.getString(R.string.channel_default_IdAndName), notification.getChannelId());
        assertEquals(R.drawable.ic_stat_name, notification.getSmallIcon().getResId());
        assertEquals("Entreno", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hoy a las 7", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Color.parseColor("#CC0000"), notification.color);

        // The tap intent targets NotificationActivity and carries the message id and the Url,
        // which that activity loads with the tri header.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("m1", tap.getStringExtra("google.message_id"));
        WebView webView = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get().findViewById(R.id.webView1);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(ANDROID_ID, shadowOf(webView).getLastAdditionalHttpHeaders().get("tri"));

        // A null color keeps the default color. This second message, with its own tag, leaves the
        // first notification's intent holding the first Url.
        Notification other = push("n4", URL + "?page=2", null).getNotification("n4", 0);
        assertEquals(NotificationCompat.COLOR_DEFAULT, other.color);
        assertEquals(URL, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("Url"));
    }

    @Test
    public void postsNothingForThePageShowingInALiveApp() {
        // LastUrlLoaded is padded and upper-cased, so the check against the message Url must
        // ignore both case and surrounding spaces.
        Utils.LastUrlLoaded = " " + URL.toUpperCase() + " ";
        Utils.IsAppLive = true;
        // While the app is live on that page no notification is posted; once it is not live, the
        // same message is posted.
        assertNull(push("n2", URL, "#CC0000").getNotification("n2", 0));
        Utils.IsAppLive = false;
        assertNotNull(push("n3", URL, "#CC0000").getNotification("n3", 0));
    }

    @Test
    public void opensTheLoginPageWithoutExtras() {
        ShadowWebView webView = shadowOf(launch(NotificationActivity.class));
        assertEquals(app.getString(R.string.Domain) + "/account/login.aspx", webView.getLastLoadedUrl());
    }
}
