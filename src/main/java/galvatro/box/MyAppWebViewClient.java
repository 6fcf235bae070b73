package galvatro.box;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.net.URLEncoder;

public class MyAppWebViewClient extends WebViewClient {

    private String LastError = null;
    private String LastSslError = null;
    /**
     * True when the navigation started from the error page. In that case onPageFinished waits
     * three seconds before showing the next error page.
     */
    private boolean IsInPreviousError = false;
    private ProgressBar _progressBar;
    MyAppWebViewClient(ProgressBar progressBar){ _progressBar = progressBar; }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Both overloads lead to the Uri version: this one on API 24 and later, the string one on
        // older devices.
        return shouldOverrideUrlLoading(view, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)  {
        return shouldOverrideUrlLoading(view, Uri.parse(url));
    }

    private boolean shouldOverrideUrlLoading(WebView view, Uri uriLoad) {
        String oldUrl = view.getUrl();
        IsInPreviousError = (oldUrl != null && oldUrl.startsWith("file:///android_asset/Error.html"));

        String url = uriLoad.toString();
        LastError = null;
        LastSslError = null;
        Context ctx = view.getContext();
        Uri urlDomain = Uri.parse(AppSettings.GetGeneralDomain(ctx));
        String domain = urlDomain.getHost();
        String host = uriLoad.getHost();
        // Accepts the configured domain or any subdomain, plus hosts under one fixed third-party
        // suffix. With domain "example.com", "app.example.com" passes but "badexample.com" fails
        // because the dot is required. URLs with no host go to another app.
        if (domain == null || host == null || ! (host.equals(domain) || host.endsWith("." + domain) || host.endsWith(".gocardless.com"))) {
            try {
                // Off-domain URLs go to whichever app handles ACTION_VIEW. If no such app exists,
                // the failure is reported and nothing loads.
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }catch (ActivityNotFoundException ex){
                Utils.SendErrorToServer(ex, ctx);
            }
        } else {
            Utils.LastUrlLoaded = url;

            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.cancel(url, 0);

            view.loadUrl( url, Utils.GetMapHeaders(ctx) );
        }

        // Always returns true, so the WebView never navigates on its own. In-domain pages are
        // loaded here with the app headers instead.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (_progressBar != null)
            _progressBar.setVisibility(View.VISIBLE);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (view.getVisibility() != View.VISIBLE)
            view.setVisibility(View.VISIBLE);

        if (_progressBar != null)
            _progressBar.setVisibility(View.GONE);

        // Load errors are mapped to user messages only when no TLS error was seen. For example,
        // "net::ERR_NAME_NOT_RESOLVED" becomes the no-internet text.
        if (LastError != null && LastSslError == null && LastError.equals( "net::ERR_SSL_PROTOCOL_ERROR"))
            LastError = "Alguna aplicación que tienes instalada, tipo adguard o similar, está bloqueando la comunicación, por favor crea una regla en la app para que no supervise está aplicación.";

        if (LastError != null && LastSslError == null && (LastError.equals( "net::ERR_NAME_NOT_RESOLVED") || LastError.equals( "net::ERR_INTERNET_DISCONNECTED")))
            LastError = "No tienes internet!!!<br />Cuando vuelva dale al botón";

        if (LastError != null || LastSslError!= null) {
            // Builds the message plus a highlighted TLS paragraph. This text and the failed URL
            // are URL-encoded into the e and a query values of the error page.
            String mRes = (LastError == null ? "" : LastError) + (LastSslError != null ? "<p style=\"color:crimson;font-weight:bold\">" + LastSslError + "</p>" : "");
            try {
                mRes = URLEncoder.encode(mRes, "UTF-8");
                url = URLEncoder.encode(url, "UTF-8");
            }catch (Exception ex){
                Utils.SendErrorToServer(ex, view.getContext());
            }
            final String errorPage = "file:///android_asset/Error.html?e=" + mRes + "&a=" + url;
            // A failure while already on the error page shows that page again after 3000 ms rather
            // than at once.
            if (IsInPreviousError)
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.loadUrl(errorPage);
                    }
                }, 3000);
            else
                view.loadUrl(errorPage);
        }

        LastError = null;
        LastSslError = null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        // Subresource failures are ignored; only the main page's error is kept. This overload
        // exists only from API 23.
        if(request.isForMainFrame())
            LastError = error.getDescription().toString();
    }

    @Override
    public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
        // Every TLS error is reported and then mapped to its constant name. The default super call
        // cancels the load.
        Utils.SendErrorToServer(error.toString(), view.getContext());
        switch (error.getPrimaryError()){
            case SslError.SSL_NOTYETVALID:
                LastSslError = "SSL_NOTYETVALID";
                break;
            case SslError.SSL_EXPIRED:
                LastSslError = "SSL_EXPIRED";
                break;
            case SslError.SSL_IDMISMATCH:
                LastSslError = "SSL_IDMISMATCH";
                break;
            case SslError.SSL_UNTRUSTED:
                LastSslError = "SSL_UNTRUSTED";
                break;
            case SslError.SSL_DATE_INVALID:
                LastSslError = "SSL_DATE_INVALID";
                break;
            case SslError.SSL_INVALID:
                LastSslError = "SSL_INVALID";
                break;
            default:
                LastSslError = "Unknown (" + error.getPrimaryError() + ")";
        }
        super.onReceivedSslError(view, handler, error);
    }
}
