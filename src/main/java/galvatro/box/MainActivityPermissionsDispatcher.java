/*
 * Gates the file chooser on storage write permission. It checks once, asks the user if needed, and
 * routes the answer to MainActivity's camera-enabled chooser or its picker-only fallback.
 */
package galvatro.box;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {
    private MainActivityPermissionsDispatcher() {
    }

    private static final int REQUEST_ONSHOWFILECHOOSER = 0;

    private static final String[] PERMISSION_ONSHOWFILECHOOSER = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * If the permission is already held, the chooser opens at once. Otherwise the request result
     * comes back through MainActivity.onRequestPermissionsResult.
     */
    static void onShowFileChooserWithPermissionCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ONSHOWFILECHOOSER)) {
            target.onShowFileChooser();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ONSHOWFILECHOOSER, REQUEST_ONSHOWFILECHOOSER);
        }
    }

    static void onRequestPermissionsResult(MainActivity target, int requestCode, @NonNull int[] grantResults) {
        // Only request code 0 is handled here; results for other codes are ignored.
        switch (requestCode) {
            case REQUEST_ONSHOWFILECHOOSER:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onShowFileChooser();
                } else {
                    target.showDeniedForCameraFileChooser();
                }
                break;
            default:
                break;
        }
    }
}
