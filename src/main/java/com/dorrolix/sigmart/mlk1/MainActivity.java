/*
 * Home screen shown after sign-in. On creation it checks the default shared preferences for a
 * stored auth token and an accepted licence, and otherwise sends the user to login or to the
 * licence screen. It then builds three cards of menu items and, when a push token is stored but
 * not yet sent, uploads it once and records the success. Each clickable item carries its caption
 * string id as its view tag, and onClick switches on that tag to start a screen or to send a
 * lock-open request, picking a panel from the JSON panel list saved in preferences.
 */
package com.dorrolix.sigmart.mlk1;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProviders;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity itself is the single click listener for every menu item added by addMainMenuItem.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "MainActivity";

    /**
     * Assigned in onCreate only after both redirect checks pass, and used for the token upload and
     * all lock-open requests.
     */
    private ClientService clientService;
    /**
     * Only the token-upload request is kept here, so onStop cancels that one; lock-open requests
     * handed to userOpen are not stored.
     */
    private Call<StringResponse> call;

    /**
     * The same default preferences as prefs in onCreate; the token-upload block and addUserSection
     * read it, so it is assigned before the section builders run.
     */
    private SharedPreferences sp;

    /**
     * Survives configuration changes, so permissionAsked stays true across a rotation and the
     * prompt is not shown again.
     */
    private MainViewModel model;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The way is login, then the licence, then this home screen.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Because finish() is called inside onCreate, the platform goes straight to onDestroy
        // without running onStart, so onStart never sees the unset model field.
        if (!prefs.contains("auth_token")) {
            Utility.goLoginActivity(getApplicationContext());
            finish();
            return;
        }
        // A missing key defaults to false, so it counts as not accepted.
        if (!prefs.getBoolean("license_accepted", false)) {
            startActivity(new Intent(getApplicationContext(), LicenseActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        model = ViewModelProviders.of(this).get(MainViewModel.class);

        clientService = ServiceUtils.getClientService();
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        addUserSection();
        addOpenLockSection();
        addServicesSection();

        // The upload runs only when a token is stored and the uploaded flag is false or absent.
        // For example, a newly stored token with no flag triggers one upload, and once it succeeds
        // the flag stops later launches from sending it again.
        if(sp.contains("fcm_token") && !sp.getBoolean("fcm_token_uploaded", false)) {
            Log.i(TAG, "fcm token update");
            call = clientService.updateToken(sp.getString("fcm_token", ""));

            call.enqueue(new Callback<StringResponse>() {
                @Override
                public void onResponse(Call<StringResponse> call, Response<StringResponse> response) {
                    // If the screen is leaving, the flag is not written, so the upload is tried
                    // again on the next onCreate.
                    if(isDestroyed() || isFinishing()) {
                        Log.i(TAG, "Activity gone");
                        return;
                    }

                    // Only a 2xx response sets the flag; an error status or a network failure
                    // leaves it unset for a later retry.
                    if(response.isSuccessful()) {
                        SharedPreferences.Editor spe = sp.edit();
                        spe.putBoolean("fcm_token_uploaded", true);
                        spe.apply();
                    }
                }

                @Override
                public void onFailure(Call<StringResponse> call, Throwable t) {
                    if(isDestroyed() || isFinishing()) {
                        return;
                    }
                }
            });
        }
        else {
            Log.i(TAG, "NO NEED fcm token update");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Both storage writing and audio recording must be granted; if either one is missing, the
        // request below asks for both.
        if (Utility.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)) {

            Log.i(TAG, "Permission granted");

        } else {

            Log.v(TAG,"Permission is revoked");
            // onStart runs each time the screen comes back to the foreground, so this check keeps
            // the system prompt to at most once per view model, and a denial is not asked again
            // until the view model is cleared.
            if(model.permissionAsked) {
                return;
            }

            int REQUEST_CODE = 1;
            String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO};
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CODE);

            // Set right after the request, so that any later onStart, whatever the user answered,
            // returns at the check above.
            model.permissionAsked = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The field is null when no upload was started. A cancelled upload goes to onFailure,
        // which does nothing, and its flag stays unset for the next launch.
        if(call != null)
            call.cancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each id is tested in its own if, and every path ends in the super call, so this method
        // never returns true directly.
        if(item.getItemId() == R.id.main_option_menu_settings) {
            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(intent);
        }

        if(item.getItemId() == R.id.main_option_menu_check_updates) {
            try {
                // The store app's market scheme is tried first; if no activity handles it, the
                // same package id is opened as a web store page in a browser.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        }

        if(item.getItemId() == R.id.main_option_menu_exit) {
            // The user must confirm before the stored user data is cleared; the negative button
            // has no listener, so it only dismisses the dialog.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.main_option_menu_exit_confirm_title))
                    .setMessage(getString(R.string.main_option_menu_exit_confirm_text))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Data is cleared before the navigation starts, so anything the login
                            // screen reads has already been cleared.
                            Utility.clearUserData(getApplicationContext());
                            Utility.goLoginActivity(getApplicationContext());
                        }

                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the first card, showing the stored name and address, with fixed fallback text when
     * either key is missing. The item gets no tag and no listener, so onClick never receives it.
     */
    private void addUserSection() {
        ViewGroup mainMenuContainer = findViewById(R.id.main_menu_container);
        // Inflated with attachToRoot false so the container's layout params apply, while the card
        // is still attached explicitly below.
        View mainMenuCard = getLayoutInflater().inflate(R.layout.main_menu_card, mainMenuContainer, false);

        ViewGroup mainMenuCardContent = mainMenuCard.findViewById(R.id.main_menu_card_content);
        // Cards are attached in call order (user, open lock, services), and that order sets their
        // order on screen.
        mainMenuContainer.addView(mainMenuCard);

        View mainMenuItem = getLayoutInflater().inflate(R.layout.main_menu_item, mainMenuCardContent, false);

        ImageView mainMenuItemImg = mainMenuItem.findViewById(R.id.main_menu_item_icon);
        TextView mainMenuItemText = mainMenuItem.findViewById(R.id.main_menu_item_caption);
        TextView mainMenuItemDescription = mainMenuItem.findViewById(R.id.main_menu_item_description);

        mainMenuItemImg.setImageResource(R.mipmap.ic_user);
        mainMenuItemText.setText(sp.getString("full_name", "Пользователь"));
        mainMenuItemDescription.setText(sp.getString("address", "Адрес неизвестен"));

        mainMenuCardContent.addView(mainMenuItem);
    }

    /**
     * Like addUserSection, but adds the item straight to the container with no card, and uses
     * empty text when the name or address key is absent.
     */
    private void addUserItemWithoutCard() {
        ViewGroup mainMenuContainer = findViewById(R.id.main_menu_container);
        View mainMenuItem = getLayoutInflater().inflate(R.layout.main_menu_item, mainMenuContainer, false);

        ImageView mainMenuItemImg = mainMenuItem.findViewById(R.id.main_menu_item_icon);
        TextView mainMenuItemText = mainMenuItem.findViewById(R.id.main_menu_item_caption);
        TextView mainMenuItemDescription = mainMenuItem.findViewById(R.id.main_menu_item_description);

        mainMenuItemImg.setImageResource(R.mipmap.ic_user);
        mainMenuItemText.setText(sp.getString("full_name", ""));
        mainMenuItemDescription.setText(sp.getString("address", ""));

        mainMenuContainer.addView(mainMenuItem);
    }

    private void addOpenLockSection() {
        ViewGroup mainMenuContainer = findViewById(R.id.main_menu_container);

        View mainMenuCard = getLayoutInflater().inflate(R.layout.main_menu_card, mainMenuContainer, false);
        ViewGroup mainMenuCardContent = mainMenuCard.findViewById(R.id.main_menu_card_content);
        mainMenuContainer.addView(mainMenuCard);

        // The lock card holds a single item, and its caption id is the tag that onClick handles as
        // the lock-open action.
        addMainMenuItem(mainMenuCardContent, R.string.mm_user_open_lock_caption, R.string.mm_user_open_lock_description, R.mipmap.ic_user_open_lock);
    }

    /**
     * The services card holds five items, which appear in the order they are added here.
     */
    private void addServicesSection() {
        ViewGroup mainMenuContainer = findViewById(R.id.main_menu_container);

        View mainMenuCard = getLayoutInflater().inflate(R.layout.main_menu_card, mainMenuContainer, false);
        ViewGroup mainMenuCardContent = mainMenuCard.findViewById(R.id.main_menu_card_content);
        mainMenuContainer.addView(mainMenuCard);

        addMainMenuItem(mainMenuCardContent, R.string.mm_messages_caption, R.string.mm_messages_description, R.mipmap.ic_messages);
        addMainMenuItem(mainMenuCardContent, R.string.mm_inform_caption, R.string.mm_inform_description, R.mipmap.ic_erm_msgs);
        addMainMenuItem(mainMenuCardContent, R.string.mm_votes_caption, R.string.mm_votes_description, R.mipmap.ic_votes);
        addMainMenuItem(mainMenuCardContent, R.string.mm_call_history_caption, R.string.mm_call_history_description, R.mipmap.ic_call_history);
        addMainMenuItem(mainMenuCardContent, R.string.mm_cameras_caption, R.string.mm_cameras_description, R.mipmap.ic_cameras);
    }

    /**
     * Inflates one item into parent, fills the icon and texts from resource ids, and stores capId
     * as the view tag. The caption id thus doubles as the action key that onClick switches on, so
     * a new item needs its own caption id and a matching case there.
     */
    private void addMainMenuItem(ViewGroup parent, int capId, int descId, int imgId) {
        View mainMenuItem = getLayoutInflater().inflate(R.layout.main_menu_item, parent, false);

        ImageView mainMenuItemImg = mainMenuItem.findViewById(R.id.main_menu_item_icon);
        TextView mainMenuItemText = mainMenuItem.findViewById(R.id.main_menu_item_caption);
        TextView mainMenuItemDescription = mainMenuItem.findViewById(R.id.main_menu_item_description);

        mainMenuItemImg.setImageResource(imgId);
        mainMenuItemText.setText(getString(capId));
        mainMenuItemDescription.setText(getString(descId));
        // Stored as a boxed Integer; onClick casts it back to int.
        mainMenuItem.setTag(capId);
        mainMenuItem.setClickable(true);
        mainMenuItem.setOnClickListener(this);

        parent.addView(mainMenuItem);
    }

    /**
     * Sends a lock-open request asynchronously and reports the result with a toast; a null call
     * does nothing. The call is not kept in the field, so onStop does not cancel it, and the
     * checks in both callbacks skip the toast once the screen is leaving.
     */
    public void userOpen(Call<Void> call) {
        if(call == null)
            return;

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (isDestroyed() || isFinishing()) {
                    Log.i(TAG, "Activity gone");
                    return;
                }

                // A 2xx response shows the success toast and any other status shows the error
                // toast; onFailure shows the same error toast for network errors.
                if (response.isSuccessful()) {
                    Toast.makeText(getApplicationContext(), "Открыто", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Ошибка открытия", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // The failure is logged before the lifecycle check, so it is recorded even when
                // the screen is already gone.
                Log.d(TAG, "userOpenLock() failed:");
                t.printStackTrace();
                if (isDestroyed() || isFinishing()) {
                    return;
                }

                Toast.makeText(getApplicationContext(), "Ошибка открытия", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Precondition: any view given this listener must carry an Integer tag, because the cast
        // unboxes it. A tag that matches no case does nothing.
        int tag = (int) view.getTag();
        switch (tag) {
            case R.string.mm_user_open_lock_caption:
                Gson gson = new Gson();
                // A missing key becomes "[]", which parses to an empty list.
                String panelsStr = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("panels", "[]");
                final List<ProfilePanelModel> panels = gson.fromJson(panelsStr, new TypeToken<List<ProfilePanelModel>>(){}.getType());

                // There are three branches. Exactly one panel is opened directly, more than one
                // shows a chooser, and an empty or null list sends the plain request with no ids.
                // For example, a saved array of two panels gives size 2 and a two-entry dialog.
                if(panels != null && panels.size() == 1) {
                    Log.i(TAG, "User Open Lock: panel count " + panels.size());

                    // A null or non-positive device id means the panel id alone is sent. For
                    // example, deviceId 0 uses the panel-only request, while deviceId 7 sends both
                    // ids.
                    if(panels.get(0).deviceId == null || panels.get(0).deviceId <= 0) {
                        userOpen(clientService.userOpenLockWithPanelId(panels.get(0).panelId));
                    }
                    else {
                        userOpen(clientService.userOpenLockWithDeviceAndPanelId(panels.get(0).deviceId, panels.get(0).panelId));
                    }
                }
                else if (panels != null && panels.size() > 1) {
                    Log.i(TAG, "User Open Lock: panel count " + panels.size());

                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Открыть");

                    // Names are listed in the same order as panels, so the index that the dialog
                    // reports points to the matching panel.
                    List<String> panelNames = new ArrayList<>();
                    for(ProfilePanelModel p : panels) {
                        panelNames.add(p.displayName);
                    }

                    String[]  panelList = panelNames.toArray(new String[panelNames.size()]);

                    builder.setItems(panelList, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // The bounds check ensures the chosen index still exists in the list
                            // before it is read.
                            if(which < panels.size()) {

                                if (panels.get(which).deviceId == null || panels.get(which).deviceId <= 0) {
                                    userOpen(clientService.userOpenLockWithPanelId(panels.get(which).panelId));
                                } else {
                                    userOpen(clientService.userOpenLockWithDeviceAndPanelId(panels.get(which).deviceId, panels.get(which).panelId));
                                }
                            }
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else {
                    Log.i(TAG, "User Open Lock: no panels");
                    // With no saved panels, the request carries neither a device id nor a panel
                    // id.
                    userOpen(clientService.userOpenLock());
                }
                break;

            // Each of the navigation cases starts its list screen and adds nothing to the intent.
            case R.string.mm_messages_caption:
                Intent messageActivityListIntent = new Intent(getApplicationContext(), MessageListActivity.class);
                startActivity(messageActivityListIntent);
                break;

            case R.string.mm_inform_caption:
                Intent informActivityListIntent = new Intent(getApplicationContext(), InformListActivity.class);
                startActivity(informActivityListIntent);
                break;

            case R.string.mm_votes_caption:
                Intent pollActivityListIntent = new Intent(getApplicationContext(), PollListActivity.class);
                startActivity(pollActivityListIntent);
                break;

            case R.string.mm_call_history_caption:
                Intent callHistoryIntent = new Intent(getApplicationContext(), CallHistoryActivity.class);
                startActivity(callHistoryIntent);
                break;

            case R.string.mm_cameras_caption:
                Intent cameraActivityListIntent = new Intent(getApplicationContext(), CameraListActivity.class);
                startActivity(cameraActivityListIntent);
                break;

            case R.string.mm_payment_caption:
                // Opens an external web page; if no app can view it, the exception is caught and
                // nothing happens.
                try {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://moneta.ru"));
                    startActivity(myIntent);
                } catch (ActivityNotFoundException ignored) {

                }
                break;

            case R.string.mm_counters_caption:
                Intent counterActivityListIntent = new Intent(getApplicationContext(), CounterListActivity.class);
                startActivity(counterActivityListIntent);
                break;

            case R.string.mm_photos_caption:
                // Starts a view intent with only an image MIME type set and the new-task flag.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri selectedUri = Uri.parse(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
                intent.setType("image/*");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
        }
    }
}
