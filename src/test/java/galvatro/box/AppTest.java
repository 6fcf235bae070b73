/*
 * Gives each Robolectric test a fixed device and a running site. Before each test it sets the
 * device's ANDROID_ID, starts a SiteServer at the GeneralDomain address and makes AsyncTask work
 * run at once. After each test it stops the server and resets the static Utils fields. Subclasses
 * call launch to get an activity's WebView and idle to run pending main-looper tasks.
 */
package galvatro.box;

import android.app.Application;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import galvatro.site.SiteServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** The device and the site that every test runs against: the site's stand-in, and requests run as they are made. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String ANDROID_ID = "a1b2c3d4e5f60718";
    Application app;
    SiteServer site;

    @Before
    public void startSite() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        site = new SiteServer(app.getString(R.string.GeneralDomain));
        // Runnable::run runs each background task inline on the calling thread, so a site request
        // has finished before the test checks what the server received.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopSite() {
        site.close();
        // These static fields outlive a test in the same process, so leaving them set would leak
        // one test's state into the next.
        Utils.IsAppLive = false;
        Utils.LastUrlLoaded = null;
    }

    static WebView launch(Class<? extends MainActivity> activity) {
        return Robolectric.buildActivity(activity).setup().get().findViewById(R.id.webView1);
    }

    static void idle() { shadowOf(getMainLooper()).idle(); }
}
