/*
 * Hosts the app's web content in a WebView and connects it to Android: it loads the WebView, saves
 * and restores its history, passes downloads to DownloadManager, and answers page file inputs. The
 * file-input flow starts in MyWebChromeClient, which parks the page callback in mFilePathCallback.
 * It then goes through MainActivityPermissionsDispatcher's storage check to
 * onShowFileChooserCommon, and ends in onActivityResult, which answers and clears that callback.
 * On start it also creates the notification channel and forwards the messaging token.
 */
package galvatro.box;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.io.IOException;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;

public class MainActivity extends AppCompatActivity implements DownloadListener {
    private WebView webView;
    
    private static final int FILECHOOSER_RESULTCODE = 1;

    /**
     * file: URI of the photo file offered to the camera, used as the result when the camera
     * returns no data.
     */
    private String mCameraPhotoPath;
    /**
     * Page callback waiting for chosen files. It is non-null only while a chooser is pending, and
     * it must be answered once, with null when the choice is cancelled.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_default_IdAndName);
            String description = getString(R.string.channel_default_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The same string serves as channel id and name. The id must match the one
            // MyFirebaseMessagingService builds its notifications with.
            NotificationChannel channel = new NotificationChannel(getString(R.string.channel_default_IdAndName), name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateWithCustomUrlInternal(savedInstanceState, null);
    }

    /**
     * Entry used by CatchUrlActivity instead of onCreate. Here super is AppCompatActivity, so the
     * default page load in this class's onCreate is skipped and the framework onCreate still runs
     * once.
     */
    protected void onCreateWithCustomUrl(Bundle savedInstanceState, String customUrl) {
        super.onCreate(savedInstanceState);
        onCreateWithCustomUrlInternal(savedInstanceState, customUrl);
    }

    private void onCreateWithCustomUrlInternal(Bundle savedInstanceState, String customUrl) {
        createNotificationChannel();

        // The listener is tied to this activity, so it is dropped if the activity stops before the
        // token arrives.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                Utils.CheckToken(getApplicationContext(), instanceIdResult.getToken());
            }
        });

        ShowWebView((savedInstanceState != null), customUrl);
    }
    
    void ShowWebView(boolean restore, String customUrl) {
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView1);
        AppSettings.ConfigWebViewSettings(webView, new MyAppWebViewClient(findViewById(R.id.progressBar)), this, new MyWebChromeClient(this));

        // The page loads unless this is a restore with no custom URL, in which case
        // onRestoreInstanceState brings the pages back. A custom URL wins even on restore;
        // otherwise the login page under the configured domain is used.
        if (customUrl != null || ! restore)
            webView.loadUrl( (customUrl == null ? AppSettings.GetDomain(this) + "/account/login.aspx" : customUrl) , Utils.GetMapHeaders(this));

        Utils.IsAppLive = true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other requests, or ones arriving after the callback was already answered, go
        // to the default handling.
        if (requestCode != FILECHOOSER_RESULTCODE || mFilePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        
        Uri[] results = null;

        // Check that the response is a good one
        if(resultCode == Activity.RESULT_OK) {
            String dataString = null;
            // The camera writes to the EXTRA_OUTPUT file and may return no intent data, so the
            // stored photo path is used instead. A picked file returns its content URI in the
            // data.
            if(data == null || data.getData() == null) {
                // If there is not data, then we may have taken a photo
                if(mCameraPhotoPath != null)
                    dataString = mCameraPhotoPath;

            } else {
                dataString = data.getDataString();
            }

            if (dataString != null)
                results = new Uri[]{ Uri.parse(dataString) };
        }

        // A null result tells the page the selection was cancelled. Clearing the field lets the
        // next file input start fresh.
        mFilePathCallback.onReceiveValue(results);
        mFilePathCallback = null;
    }

    @Override
    public void onBackPressed() {
        if(webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Passing false clears only the in-memory cache and keeps disk files. saveState stores
            // the back/forward list that onRestoreInstanceState feeds back.
            webView.clearCache(false);
            webView.saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (webView != null)
            webView.restoreState(savedInstanceState);
    }


    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // The name comes from Content-Disposition when present, otherwise from the URL path and
        // MIME type.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        String cookie = CookieManager.getInstance().getCookie(url);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle(fileName);

        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        if (dm != null) {
            // The WebView's cookies for this URL are copied onto the request, so the download is
            // made with the same session as the page.
            request.addRequestHeader("Cookie", cookie);
            dm.enqueue(request);
        }

        // Hides the bar that MyAppWebViewClient shows in onPageStarted, since this navigation ends
        // in a download rather than a page.
        ProgressBar progressBar = findViewById(R.id.progressBar);
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }
    
    /**
     * Runs once storage write permission is held. It prepares a camera intent that saves into a
     * new picture file, then shows the chooser; when no file can be made, the chooser offers the
     * picker alone.
     */
    @NeedsPermission(value= Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void onShowFileChooser() {
        Intent takePictureIntent = null;

        File photoFile = createImageFileOrNull();
        if(photoFile != null){

            takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if(takePictureIntent.resolveActivity(getPackageManager()) != null){
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            }
        }

        onShowFileChooserCommon(takePictureIntent);
    }
    
    @OnPermissionDenied(value=Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void showDeniedForCameraFileChooser() {
        onShowFileChooserCommon(null);
    }
    
    void onShowFileChooserCommon(Intent camera) {
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("*/*");

        // The camera intent goes in as an extra entry beside the generic picker. An empty array
        // leaves only the picker.
        Intent[] intentArray = (camera != null ? new Intent[]{camera} : new Intent[]{});

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Selecciona una acción");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
    }

    /**
     * Creates an empty, uniquely named .jpg in a Pictures subfolder named after the app with
     * non-alphanumerics removed, so "My App!" gives "MyApp". createTempFile adds digits after
     * "IMG_<millis>". It returns null, after reporting, when the folder cannot be made or creation
     * fails.
     */
    public File createImageFileOrNull() {
        File imageStorageDir;
        try {
            imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name).replaceAll("[^a-zA-Z0-9]", ""));

            if (imageStorageDir.exists() || imageStorageDir.mkdirs()) {
                String imageFileName = "IMG_" + System.currentTimeMillis();
                return File.createTempFile(imageFileName, ".jpg", imageStorageDir);
            }

            Utils.SendErrorToServer("No se puede crear direcctorio en el dispositivo", getBaseContext());
            return null;
        }
        catch(IOException ex){
            Utils.SendErrorToServer(ex, getBaseContext());
            return null;
        }
    }

    /**
     * A non-static inner class, so it shares the activity's mFilePathCallback. _activity is the
     * target the permission dispatcher calls back.
     */
    public class MyWebChromeClient extends WebChromeClient {
        MainActivity _activity;
        MyWebChromeClient(MainActivity activity){ _activity = activity; }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // A chooser that is still pending is answered with null first, since each callback
            // must be answered before a new one replaces it.
            if (mFilePathCallback != null)
                mFilePathCallback.onReceiveValue(null);

            mFilePathCallback = filePathCallback;
            
            MainActivityPermissionsDispatcher.onShowFileChooserWithPermissionCheck(_activity);
            
            return true;
        }
    }
}
