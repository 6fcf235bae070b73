// Stand-in for Firebase's FirebaseInstanceId: Google's push service can't be had here.
// The instance's token is made once; getInstanceId hands it on in a real play-services Task.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() { return instance; }

    public Task<InstanceIdResult> getInstanceId() {
        // Complete at once; Firebase's completes later.
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() { return token; }
        });
    }
}
