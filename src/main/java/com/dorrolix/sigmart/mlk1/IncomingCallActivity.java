/*
 * Shows the incoming-call screen. It plays the panel's video when the intent carries a URI, sends
 * an open-lock request from one button and closes the screen from the other. The outcome of the
 * open request is reported in a toast.
 */
package com.dorrolix.sigmart.mlk1;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The incoming intercom call: the panel's video ("video_uri"), a button that opens the door and
 * one that dismisses the call.
 */
public class IncomingCallActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);

        String videoUri = getIntent().getStringExtra("video_uri");
        // Without video_uri the video view is left idle instead of being given a null URI.
        if (videoUri != null) {
            VideoView video = findViewById(R.id.incoming_call_video);
            video.setVideoURI(Uri.parse(videoUri));
            video.start();
        }

        findViewById(R.id.incoming_call_open_button).setOnClickListener(v ->
                ServiceUtils.getClientService().userOpenLock().enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // A non-2xx answer is reported as a failure, just like a network error.
                        toast(response.isSuccessful() ? "Открыто" : "Ошибка открытия");
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        toast("Ошибка открытия");
                    }
                }));
        findViewById(R.id.incoming_call_dismiss_button).setOnClickListener(v -> finish());
    }

    private void toast(String text) {
        // A reply may arrive after the screen has closed. Once the activity is destroyed the
        // message is dropped; before that, the application context is used for the toast.
        if (!isDestroyed()) {
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
        }
    }
}
