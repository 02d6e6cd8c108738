/*
 * Reads a title, an optional description and a stream URI from the intent extras. It shows the
 * text and starts playback as soon as the screen is created.
 */
package com.dorrolix.sigmart.mlk1;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays one camera's stream ("video_uri") under its "title" and, from the server list, its
 * "description_camera".
 */
public class CameraViewActivity2 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The starting intent must carry extras, because the bundle is used directly.
        Bundle b = getIntent().getExtras();
        setTitle(b.getString("title"));
        ((TextView) findViewById(R.id.camera_view_title)).setText(b.getString("title"));

        TextView description = findViewById(R.id.camera_view_description);
        String text = b.getString("description_camera");
        // A null or empty description, as for a local camera, hides the view so that no blank line
        // is left under the title.
        if (text != null && !text.isEmpty()) {
            description.setText(text);
        } else {
            description.setVisibility(View.GONE);
        }

        VideoView video = findViewById(R.id.camera_view_video);
        // Uri.parse accepts any scheme; the tests pass rtsp URIs.
        video.setVideoURI(Uri.parse(b.getString("video_uri")));
        video.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
