package com.dorrolix.sigmart.mlk1;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has none of its own, such as RetrofitClient.
 */
public class MlkApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
