/*
 * Hosts two list fragments, the server's cameras in one frame and the user's local cameras in the
 * other. It forwards a retry from LoadErrorFragment to each attached fragment that can reload.
 */
package com.dorrolix.sigmart.mlk1;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * The server's cameras above the user's own (local) ones. The local list adds its menu.
 */
public class CameraListActivity extends AppCompatActivity implements LoadErrorFragment.OnRetryLoadListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs only on first creation. After recreation the fragment manager restores both
        // fragments itself, and adding them again would stack duplicates in the frames.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.camera_list_server_frame, new ServerCameraListFragment())
                    .add(R.id.camera_list_local_frame, new LocalCameraListFragment())
                    .commit();
        }
    }

    /**
     * LoadErrorFragment calls its activity; each list reloads.
     */
    @Override
    public void retryLoad() {
        // Every fragment that implements the listener reloads, so a retry tapped in one list
        // reloads the other as well.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LoadErrorFragment.OnRetryLoadListener) {
                ((LoadErrorFragment.OnRetryLoadListener) fragment).retryLoad();
            }
        }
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
