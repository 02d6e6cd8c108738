/*
 * Shows the preference screen defined in R.xml.preferences. It uses a framework PreferenceFragment
 * placed over the activity's content, which saves the values to the default preferences.
 */
package com.dorrolix.sigmart.mlk1;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The settings that login writes ("show_notifications", "notification_sound", "ringtone"), kept in
 * the default preferences.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Static, so the framework can recreate it without an outer activity instance.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Runs only on first creation, because the fragment manager restores the fragment after
        // recreation.
        if (savedInstanceState == null) {
            // Uses getFragmentManager rather than the support manager, because PreferenceFragment
            // is a framework fragment.
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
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
