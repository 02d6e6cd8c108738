// Stand-in for the push service's token callback (firebase-iid as served has no onTokenRefresh):
// a plain Service whose onTokenRefresh the push host calls when it hands out a new token.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
