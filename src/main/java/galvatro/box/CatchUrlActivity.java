/*
 * Opens the app at the URL carried by the launching intent, or falls back to the normal start page
 * when the intent has no data.
 */
package galvatro.box;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class CatchUrlActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            super.onCreateWithCustomUrl(savedInstanceState, data.toString());
        }else
            super.onCreate(savedInstanceState);
    }
}
