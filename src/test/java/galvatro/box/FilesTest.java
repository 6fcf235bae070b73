/*
 * Tests MainActivity's downloads and file uploads. Downloads are checked through the request
 * queued in the shadow DownloadManager. Uploads go through the WebChromeClient's file chooser:
 * picked::add is the callback, so each answer the activity gives lands in picked, and
 * onActivityResult is called directly with request code 1 to answer the chooser. MediaProvider is
 * registered under the MediaStore authority so that calls to it answer with a fixed content URI.
 */
package galvatro.box;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FilesTest extends AppTest {
    /** The device's media store, which Android asks to scan the file that the camera is to fill. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Whatever method is called, the answer carries one fixed image URI under EXTRA_STREAM;
         * the other operations return null or zero.
         */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    MainActivity activity;
    WebView webView;
    /**
     * Each entry is the array the activity passed to the chooser callback, or null when it passed
     * none.
     */
    final List<Uri[]> picked = new ArrayList<>();

    @Before
    public void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView1);
    }

    @Test
    public void downloadsTheFileWithThePageCookie() {
        String url = "http://localhost:8765/docs/file.ashx?id=7";
        // The cookie stored for the download URL must be copied onto the DownloadManager request
        // as a Cookie header.
        CookieManager.getInstance().setCookie(url, "session=abc");
        // The request's title comes from the filename in the Content-Disposition argument, here
        // cuotas.pdf.
        activity.onDownloadStart(url, "agent", "attachment; filename=\"cuotas.pdf\"", "application/pdf", 1024);

        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Activity.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse(url), request.getUri());
        assertEquals("cuotas.pdf", request.getTitle().toString());
        assertTrue(request.getRequestHeaders().contains(new Pair<>("Cookie", "session=abc")));
        // A started download also leaves the progress bar hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    /**
     * Opens the chooser, checks that it wraps an ACTION_GET_CONTENT intent in ACTION_CHOOSER, and
     * returns the chooser so callers can read its extra intents.
     */
    Intent chooseFile() {
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, picked::add, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        return chooser.intent;
    }

    @Test
    public void uploadsAPhotoOrAFileWithThePermission() {
        // With storage permission granted and an activity registered for ACTION_IMAGE_CAPTURE, the
        // chooser offers the camera as its first initial intent.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        Intent[] initial = (Intent[]) chooseFile().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, initial[0].getAction());
        // RESULT_OK with null data is taken as a camera result, so the callback gets a file URI
        // pointing to a file that already exists on disk.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        Uri photo = picked.get(0)[0];
        assertEquals("file", photo.getScheme());
        assertTrue(new File(photo.getPath()).exists());

        chooseFile();
        // When the result carries data, that single URI comes back as a one-element array.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/file/9")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/external/file/9")}, picked.get(1));
    }

    @Test
    public void uploadsContentOnlyWhenThePermissionIsDenied() {
        // The chooser is only looked for after the denial reaches onRequestPermissionsResult with
        // request code 0.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, picked::add, null);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A denied permission leaves the chooser without a camera intent, so EXTRA_INITIAL_INTENTS
        // is empty.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        // A cancelled result still answers the callback, with null, so the WebView is not left
        // waiting for a file.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertNull(picked.get(0));
    }
}
