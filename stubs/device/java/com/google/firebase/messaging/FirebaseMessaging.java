// Stand-in for Firebase Messaging's FirebaseMessaging (firebase-messaging), for the JVM.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.IOException;

/**
 * The push token comes from Google Play services, which don't run here: the token is the one whoever plays
 * them sets in {@link #deviceToken}; without one, asking for it fails as it does on a phone without them.
 */
public class FirebaseMessaging {
    public static volatile String deviceToken;
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static synchronized FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() {
        String token = deviceToken;
        return token != null ? Tasks.forResult(token) : Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
