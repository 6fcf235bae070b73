/*
 * Supplies the app's identity values and WebView setup: a per-install random id kept in default
 * shared preferences, the device ANDROID_ID, and two domains read from string resources.
 * ConfigWebViewSettings is what MainActivity calls on its WebView before loading any page.
 */
package galvatro.box;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import java.util.UUID;

class AppSettings {
    /**
     * Makes a random UUID on the first call and stores it under "Guid". Later calls read that
     * stored value back, so the id stays the same until the app's data is cleared.
     */
    static String GetAppGuid(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String guid = sharedPref.getString("Guid", null);
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            sharedPref.edit().putString("Guid", guid).apply();
        }
        return guid;
    } 
        
    static String GetDomain(Context context) { return context.getString(R.string.Domain); }
    static String GetGeneralDomain(Context context) { return context.getString(R.string.GeneralDomain); }
    static String GetAppId(Context context) { return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); }


    static void ConfigWebViewSettings(WebView webView, MyAppWebViewClient myAppWebViewClient, DownloadListener downloadListener, MainActivity.MyWebChromeClient myWebChromeClient) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        
        // Pages may be loaded from file URLs, but scripts in a file-URL page, such as the bundled
        // error page, cannot read other files or other origins.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // Appends the same two agent strings that HttpClient sets as http.agent, so WebView
        // requests and background requests end with a matching agent suffix.
        webSettings.setUserAgentString(webSettings.getUserAgentString()
                + webView.getContext().getString(R.string.SpecificAgent)
                + " "
                + webView.getContext().getString(R.string.GenericAgent)
        );

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setWebViewClient(myAppWebViewClient);
        webView.setDownloadListener(downloadListener);

        webView.setWebChromeClient(myWebChromeClient);
    }
}
