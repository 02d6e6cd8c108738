/*
 * Reads a name, a description and a URI from three fields. On save it appends a CameraModel to the
 * JSON array stored under "camera_list", then closes. Name and URI are required; the description
 * may be empty.
 */
package com.dorrolix.sigmart.mlk1;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adds a camera of the user's own to the "camera_list" JSON in the default preferences.
 */
public class NewCameraActivity extends AppCompatActivity {

    private EditText name;
    private EditText description;
    private EditText uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_camera);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        name = findViewById(R.id.new_camera_name);
        description = findViewById(R.id.new_camera_description);
        uri = findViewById(R.id.new_camera_uri);
        findViewById(R.id.new_camera_save_button).setOnClickListener(v -> save());
    }

    private void save() {
        CameraModel camera = new CameraModel();
        // Trimmed, so input made only of spaces counts as empty.
        camera.display_name = name.getText().toString().trim();
        camera.description = description.getText().toString().trim();
        camera.uri = uri.getText().toString().trim();

        // The screen stays open with a toast and keeps what was typed, as the test checks.
        if (camera.display_name.isEmpty() || camera.uri.isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.new_camera_incomplete), Toast.LENGTH_LONG).show();
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        // A missing key reads as "[]", which gives an empty list. Arrays.asList returns a
        // fixed-size list, so it is copied into an ArrayList before add.
        List<CameraModel> cameras = new ArrayList<>(Arrays.asList(gson.fromJson(sp.getString("camera_list", "[]"), CameraModel[].class)));
        cameras.add(camera);
        // commit writes synchronously, so the new list is stored before finish runs.
        sp.edit().putString("camera_list", gson.toJson(cameras)).commit();
        finish();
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
