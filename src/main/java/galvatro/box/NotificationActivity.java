/*
 * Activity that opens the main screen, handing it the "Url" extra whenever the launching intent
 * carries extras.
 */
package galvatro.box;

import android.os.Bundle;

public class NotificationActivity extends MainActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
           // getString yields null when extras exist but lack a "Url" key, and that null is passed
           // on.
           super.onCreateWithCustomUrl(savedInstanceState, bundle.getString("Url"));
        }
        else{
            super.onCreate(savedInstanceState);
        }
    }
}
