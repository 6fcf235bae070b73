/*
 * Drives the WebViewClient of MainActivity and CatchUrlActivity by calling its callbacks directly,
 * then checks the shadow WebView and the started intents. It covers which URLs stay in the app
 * with the tri header and which leave as ACTION_VIEW intents, how load and SSL errors become the
 * asset error page, and that the page survives a recreate. Failures the app reports show up in the
 * server's errors list.
 */
package galvatro.box;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowseTest extends AppTest {
    static final String PAGE = "http://localhost:8765/events/3";

    @Test
    public void opensALinkToTheSiteInTheApp() {
        // A browsable ACTION_VIEW intent is what a tapped link sends, and resolving it checks that
        // the package manager routes this URL to CatchUrlActivity.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(CatchUrlActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        MainActivity activity = Robolectric.buildActivity(CatchUrlActivity.class, view).setup().get();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webView1));
        assertEquals(PAGE, webView.getLastLoadedUrl());
        assertEquals(ANDROID_ID, webView.getLastAdditionalHttpHeaders().get("tri"));

        // Launched without intent data, CatchUrlActivity falls back to the login page under the
        // Domain string.
        assertEquals(app.getString(R.string.Domain) + "/account/login.aspx",
                shadowOf(launch(CatchUrlActivity.class)).getLastLoadedUrl());
    }

    @Test
    public void browsesTheSiteInTheAppAndOtherLinksOutside() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // A notification tagged with the page URL is posted first, so it can be seen to be
        // cancelled once that page loads.
        notifications.notify(PAGE, 0, new Notification());

        // True means the client took the load itself: it loaded the URL in the same WebView with
        // the tri header and recorded it in Utils.LastUrlLoaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, PAGE));
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals(ANDROID_ID, shadowOf(webView).getLastAdditionalHttpHeaders().get("tri"));
        assertEquals(PAGE, Utils.LastUrlLoaded);
        assertNull(shadowOf(notifications).getNotification(PAGE, 0));
        // This host also stays in the WebView, even though it is not the site's address.
        client.shouldOverrideUrlLoading(webView, "https://pay.gocardless.com/flow/1");
        assertEquals("https://pay.gocardless.com/flow/1", shadowOf(webView).getLastLoadedUrl());

        // A URL on another host is not loaded; an ACTION_VIEW intent is started instead, and the
        // WebView keeps its last URL.
        client.shouldOverrideUrlLoading(webView, "https://example.org/rules.pdf");
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/rules.pdf", outside.getDataString());
        assertEquals("https://pay.gocardless.com/flow/1", shadowOf(webView).getLastLoadedUrl());
        // This host has the site's port and ends with the site's host name, yet it still goes
        // outside.
        client.shouldOverrideUrlLoading(webView, "http://notlocalhost:8765/login");
        assertEquals("http://notlocalhost:8765/login", shadowOf(activity).getNextStartedActivity().getDataString());
        // With checkActivities on, starting an activity that nothing handles throws
        // ActivityNotFoundException. The link is still reported as handled, and the exception's
        // text reaches the site's error handler.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=club"));
        assertTrue(site.errors.get(0), site.errors.get(0).startsWith("android.content.ActivityNotFoundException"));

        // Back moves the WebView back while it has history and finishes the activity once it has
        // none.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsTheErrorPageAndReportsSslErrors() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View progressBar = activity.findViewById(R.id.progressBar);
        // onPageStarted shows the progress bar, and the later onPageFinished hides it.
        client.onPageStarted(webView, PAGE, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());

        // The proxy returns the page URL for getUrl and true for every other call, so
        // isForMainFrame reads true and the error counts as a failure of the main frame.
        WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(PAGE) : true);
        WebResourceError disconnected = new WebResourceError() {
            @Override
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }

            @Override
            public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
        };
        // The error does not switch pages at once. The following onPageFinished loads Error.html
        // from the assets, with the message as e and the failed URL as a, both URL-encoded.
        client.onReceivedError(webView, mainFrame, disconnected);
        client.onPageFinished(webView, PAGE);
        assertEquals(View.GONE, progressBar.getVisibility());
        assertEquals("file:///android_asset/Error.html?e=" + encode("No tienes internet!!!<br />Cuando vuelva dale al botón")
                + "&a=" + encode(PAGE), shadowOf(webView).getLastLoadedUrl());

        // An SSL error is reported to the site as its toString text, and the next onPageFinished
        // shows the error's name on the error page.
        SslError expired = new SslError(SslError.SSL_EXPIRED, new SslCertificate("localhost", "club", "", ""), PAGE);
        client.onReceivedSslError(webView, new SslErrorHandler() {}, expired);
        assertEquals(expired.toString(), site.errors.get(0));
        client.onPageFinished(webView, PAGE);
        assertEquals("file:///android_asset/Error.html?e=" + encode("<p style=\"color:crimson;font-weight:bold\">SSL_EXPIRED</p>")
                + "&a=" + encode(PAGE), shadowOf(webView).getLastLoadedUrl());

        // Right after shouldOverrideUrlLoading starts a new load, the same error leaves the page
        // in place. The error page appears only once three seconds of looper time have passed.
        client.shouldOverrideUrlLoading(webView, PAGE);
        client.onReceivedError(webView, mainFrame, disconnected);
        client.onPageFinished(webView, PAGE);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("file:///android_asset/Error.html"));
    }

    /**
     * Encodes with UTF-8 the way the asserts expect, where URLEncoder writes each space as a plus
     * sign.
     */
    static String encode(String text) { return URLEncoder.encode(text, StandardCharsets.UTF_8); }

    @Test
    public void keepsThePageAcrossARestart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // An entry pushed into history stands for a page the user reached. After recreate the
        // WebView shows it from saved state, with no new load carrying headers.
        shadowOf((WebView) controller.get().findViewById(R.id.webView1)).pushEntryToHistory(PAGE);
        WebView webView = controller.recreate().get().findViewById(R.id.webView1);
        assertNull(shadowOf(webView).getLastAdditionalHttpHeaders());
        assertEquals(PAGE, webView.getUrl());
    }
}
