/*
 * Runs the app once the way a launcher would. It sets ANDROID_ID, starts SiteServer, resolves the
 * launcher intent to its activity class and builds that activity with the intent. It then waits
 * until the site has a token and prints the loaded URL, the headers, the user agent and the
 * registered tokens, without asserting anything.
 */
package galvatro.box;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import galvatro.site.SiteServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** The start: the host's part. Starts the site's stand-in, launches the app from its launcher intent, prints what it did. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, AppTest.ANDROID_ID);
        // try-with-resources stops the server even when the launch throws.
        try (SiteServer site = new SiteServer(app.getString(R.string.GeneralDomain))) {
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // asSubclass throws ClassCastException if the launcher activity is not a MainActivity.
            Class<? extends MainActivity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class);
            WebView webView = Robolectric.buildActivity(activity, launcher).setup().get().findViewById(R.id.webView1);
            // The wait ends at the first registered token or after 200 rounds of 50 ms, about ten
            // seconds. This class does not replace the AsyncTask executor, so the real sleeps let
            // background requests finish.
            for (int i = 0; i < 200 && site.tokens.isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(getMainLooper()).idle();
            }
            ShadowWebView shadow = shadowOf(webView);
            System.out.println("Loaded:     " + shadow.getLastLoadedUrl());
            System.out.println("Headers:    " + shadow.getLastAdditionalHttpHeaders());
            System.out.println("User agent: " + webView.getSettings().getUserAgentString());
            System.out.println("Token registered by the site: " + site.tokens);
        }
    }
}
