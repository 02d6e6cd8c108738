/*
 * Saves each refreshed FCM registration token to the default shared preferences and marks it as
 * not yet uploaded, so code reading fcm_token_uploaded knows it still has to send it.
 */
package com.dorrolix.sigmart.mlk1;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseIdService extends FirebaseInstanceIdService {
    private static final String TAG = "MlkFcmIdService";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! New FCM token generated");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("fcm_token", refreshedToken);
        // Cleared on every refresh because any token uploaded earlier has now been replaced.
        edit.putBoolean("fcm_token_uploaded", false);
        edit.apply();
    }
}
