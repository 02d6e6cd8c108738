// Stand-in for the push service's receiving end (firebase-messaging is not served here): a plain
// Service whose onMessageReceived the push host (a test, or the README's example) calls with a
// RemoteMessage that it builds.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
