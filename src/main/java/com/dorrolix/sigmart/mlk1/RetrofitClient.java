package com.dorrolix.sigmart.mlk1;

import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds the client service's Retrofit. The system property "mlk1.base_url", when set, points it
 * at another server than baseUrl (the stand-in on this machine).
 */
public class RetrofitClient {

    /**
     * One client for all services, so they share its connections and threads. Every request
     * carries the auth token that login stored.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().addInterceptor(chain -> {
        String token = PreferenceManager.getDefaultSharedPreferences(MlkApplication.getContext())
                .getString("auth_token", null);
        Request request = chain.request();
        if (token != null) {
            request = request.newBuilder().header("Authorization", "Bearer " + token).build();
        }
        return chain.proceed(request);
    }).build();

    public static Retrofit getClient(String baseUrl) {
        // Scalars first, so Call<String> gets the body as it is; Gson takes the models.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("mlk1.base_url", baseUrl))
                .client(HTTP)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }
}
