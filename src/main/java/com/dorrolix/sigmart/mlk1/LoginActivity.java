/*
 * Runs a two-step phone login with a single button. The user types a 10-digit number and the
 * button calls register; when the server answers "success", a code field appears and the same
 * button calls confirm with that number and a 5-digit code. The button's tag (0 or 1) picks which
 * request a click sends, and the field watchers enable the button only when the active field holds
 * the required number of raw digits. The typed text and the code-sent flag live in LoginViewModel,
 * so onCreate can rebuild the same step. A returned "client-" token is saved, the profile is
 * fetched into default SharedPreferences, and MainActivity replaces this screen.
 */
package com.dorrolix.sigmart.mlk1;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";

    /**
     * Holds the phone, the code and the wasCodeSent flag. Because it comes from
     * ViewModelProviders, it outlives configuration changes, and it is the only state the end of
     * onCreate uses to restore the screen.
     */
    private LoginViewModel model;
    private ClientService clientService;
    /**
     * Default preferences that receive auth_token, ringtone, show_notifications,
     * notification_sound, full_name, address and panels once confirmation succeeds.
     */
    private SharedPreferences sp;

    /**
     * Built once in onCreate and shown each time register returns "nophone", so repeated attempts
     * reuse the same dialog instance.
     */
    private AlertDialog phoneNotRegisteredDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same bundle is later passed to the view-state restore, so emptying it here means
        // field text and enabled states come only from the ViewModel values applied at the end of
        // onCreate.
        if (savedInstanceState != null) savedInstanceState.clear();

        ActionBar ab = getSupportActionBar();
        if (ab != null) ab.hide();

        setContentView(R.layout.activity_login);

        model = ViewModelProviders.of(this).get(LoginViewModel.class);
        clientService = ServiceUtils.getClientService();
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        phoneNotRegisteredDialog = new AlertDialog.Builder(LoginActivity.this)
            .setTitle(getString(R.string.login_phone_is_not_registered_title))
            .setMessage(getString(R.string.login_phone_is_not_registered_text))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    // Left empty because AlertDialog already dismisses itself when a button is
                    // clicked.
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create();


        TextView licenseText = findViewById(R.id.login_license_textview);
        // These views are final because the anonymous watchers and callbacks below capture them.
        final MaskedEditText phoneEditText = findViewById(R.id.login_phone_edit_text);
        final MaskedEditText codeEditText = findViewById(R.id.login_code_edit_text);
        final Button actionButton = findViewById(R.id.login_get_code_button);

        // Without LinkMovementMethod, links in the HTML license text would show but not respond to
        // taps.
        licenseText.setMovementMethod(LinkMovementMethod.getInstance());
        licenseText.setText(Html.fromHtml(getResources().getString(R.string.login_license_text)));

        // setLetterSpacing exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            phoneEditText.setLetterSpacing(0.05f);
            codeEditText.setLetterSpacing(0.05f);
        }

        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // getRawText leaves out the mask characters. For example, nine typed digits give
                // length 9 and keep the button disabled, and the tenth digit enables it. The
                // digits are also copied into the model so that recreation keeps them.
                actionButton.setEnabled(phoneEditText.getRawText().length() == 10);
                model.setPhone(phoneEditText.getRawText().toString());

            }
        });

        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Same rule as the phone watcher, with five digits. In step 2 this watcher is the
                // only one that changes the button, because the phone field is disabled.
                actionButton.setEnabled(codeEditText.getRawText().length() == 5);
                model.setCode(codeEditText.getRawText().toString());

            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // replaceAll takes a regex, so "+", "(" and ")" are escaped. For example,
                // "+1(234)567-89-01" becomes "12345678901". The result is computed on every click,
                // and both register and confirm use it.
                String phoneStripped = phoneEditText.getText().toString()
                        .replaceAll("\\+", "")
                        .replaceAll("\\(", "")
                        .replaceAll("\\)", "")
                        .replaceAll("-", "");
                // The tag is set at the end of onCreate before any click can happen, so the
                // unboxing cast always has a value. 0 means request a code and 1 means confirm
                // one.
                if ((int) actionButton.getTag() == 0) {

                        // Both controls are locked while the request runs, which stops a second
                        // submission and any edit to the number being sent.
                        actionButton.setEnabled(false);
                        phoneEditText.setEnabled(false);

                        Call<StringResponse> call = clientService.register(phoneStripped);
                        call.enqueue(new Callback<StringResponse>() {
                            @Override
                            public void onResponse(Call<StringResponse> call, Response<StringResponse> response) {

                                Log.d(TAG, "api register() response");
                                // The response can arrive after the activity has finished.
                                // Returning here avoids touching its views or showing a dialog on
                                // a window that no longer exists.
                                if (isDestroyed() || isFinishing()) {
                                    Log.i(TAG, "Activity gone");
                                    return;
                                }

                                // Controls are re-enabled before the result is checked, and the
                                // "success" branch then locks them again for step 2.
                                actionButton.setEnabled(true);
                                phoneEditText.setEnabled(true);

                                if (response.isSuccessful()) {
                                    Log.d(TAG, "success response: " + response.code());
                                    String result = response.body().result;

                                    if (result.equals("nophone")) {

                                        phoneNotRegisteredDialog.show();

                                    } else if (result.equals("success")) {

                                        // Switching to step 2: the tag changes so the next click
                                        // calls confirm, and the button stays off until the code
                                        // watcher sees five digits. The model flag lets a
                                        // recreated activity reopen at this step.
                                        actionButton.setText(getString(R.string.login_check_otp));
                                        actionButton.setTag(1);
                                        actionButton.setEnabled(false);
                                        model.setWasCodeSent(true);
                                        codeEditText.setVisibility(View.VISIBLE);
                                        codeEditText.requestFocus();

                                        // The phone was re-enabled above but is locked again,
                                        // since confirm resends this same number.
                                        phoneEditText.setEnabled(false);

                                        Toast.makeText(getApplicationContext(),
                                                getString(R.string.login_sms_sent), Toast.LENGTH_LONG).show();

                                    } else {

                                        // Any result other than "nophone" or "success" lands here,
                                        // with the controls already re-enabled.
                                        Toast.makeText(getApplicationContext(),
                                                getString(R.string.login_error), Toast.LENGTH_LONG).show();

                                    }

                                } else {

                                    Log.d(TAG, "not successful: " + response.code());

                                    // A non-2xx HTTP status gets its own message, separate from
                                    // unknown results and network failures.
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.otp_request_error), Toast.LENGTH_LONG).show();

                                }

                            }

                            @Override
                            public void onFailure(Call<StringResponse> call, Throwable t) {
                                Log.d(TAG, "api register() failed:");
                                t.printStackTrace();

                                if (isDestroyed() || isFinishing()) {
                                    return;
                                }
                                // On a transport failure the phone step is simply restored, so the
                                // user can retry.
                                actionButton.setEnabled(true);
                                phoneEditText.setEnabled(true);

                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.login_net_error), Toast.LENGTH_LONG).show();
                            }
                        });
                    } else if ((int) actionButton.getTag() == 1) {

                        // Even with the button enabled, no request is sent while the displayed
                        // code still contains "_".
                        if (!codeEditText.getText().toString().contains("_")) {

                            actionButton.setEnabled(false);
                            codeEditText.setEnabled(false);

                            // The code goes out as the displayed text, not getRawText, together
                            // with the same stripped phone used for register.
                            Call<StringResponse> call = clientService.confirm(phoneStripped,
                                    codeEditText.getText().toString());
                            call.enqueue(new Callback<StringResponse>() {
                                @Override
                                public void onResponse(Call<StringResponse> call, Response<StringResponse> response) {

                                    Log.d(TAG, "api confirm() response");
                                    if (isDestroyed() || isFinishing()) {
                                        Log.i(TAG, "Activity gone");
                                        return;
                                    }

                                    // Recognised results are "noreq", "otperr" and any value
                                    // starting with "client-", which is treated as the auth token.
                                    // Every other value, and every error, unlocks the code field
                                    // so the user can retry.
                                    if (response.isSuccessful()) {
                                        Log.d(TAG, "success response: " + response.code());
                                        String result = response.body().result;

                                        if (result.equals("noreq")) {

                                            actionButton.setEnabled(true);
                                            codeEditText.setEnabled(true);

                                            Toast.makeText(getApplicationContext(),
                                                    getString(R.string.login_no_request), Toast.LENGTH_LONG).show();

                                        } else if (result.equals("otperr")) {

                                            actionButton.setEnabled(true);
                                            codeEditText.setEnabled(true);

                                            Toast.makeText(getApplicationContext(),
                                                    getString(R.string.login_otp_incorrect), Toast.LENGTH_LONG).show();

                                        } else if (result.startsWith("client-")) {

                                            Log.d(TAG, result);
                                            // The token is written with apply(), which returns at
                                            // once and persists in the background, before the
                                            // profile request is made.
                                            SharedPreferences.Editor spe = sp.edit();
                                            spe.putString("auth_token", result);

                                            try {

                                                // getActualDefaultRingtoneUri can return null, which
                                                // would make toString throw. The catch lets login
                                                // continue, and the ringtone key is then not
                                                // written.
                                                spe.putString("ringtone",
                                                        RingtoneManager.getActualDefaultRingtoneUri(
                                                                getApplicationContext(),
                                                                RingtoneManager.TYPE_RINGTONE)
                                                                .toString());

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // Notifications and their sound start switched on for
                                            // a newly signed-in user.
                                            spe.putBoolean("show_notifications", true);
                                            spe.putBoolean("notification_sound", true);

                                            spe.apply();

                                            // In this branch the button and code field stay
                                            // disabled while the profile loads; only a failure
                                            // re-enables them.
                                            Call<InfoModel> infoCall = clientService.getInfo();
                                            infoCall.enqueue(new Callback<InfoModel>() {
                                                @Override
                                                public void onResponse(Call<InfoModel> call, Response<InfoModel> response) {

                                                    if (isDestroyed() || isFinishing()) {
                                                        Log.i(TAG, "Activity gone");
                                                        return;
                                                    }

                                                    // Any exception while reading the body or saving is
                                                    // printed and swallowed, so MainActivity still
                                                    // opens, possibly without the profile keys.
                                                    try {

                                                        SharedPreferences.Editor spe = sp.edit();
                                                        spe.putString("full_name", response.body().fullName);
                                                        spe.putString("address", response.body().address);
                                                        // Read by the home screen's open-lock item.
                                                        spe.putString("panels", new Gson().toJson(response.body().panels));
                                                        // commit() is synchronous, so the profile is
                                                        // saved before MainActivity starts.
                                                        spe.commit();

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    // Runs for every response that arrives while the
                                                    // activity is alive, whether or not the profile was
                                                    // saved.
                                                    startMainActivity();

                                                }

                                                @Override
                                                public void onFailure(Call<InfoModel> call, Throwable t) {
                                                    Log.d(TAG, "api get info() failed:");
                                                    t.printStackTrace();

                                                    if (isDestroyed() || isFinishing()) {
                                                        return;
                                                    }
                                                    // The token is already stored at this point.
                                                    // Re-enabling the controls lets the user click
                                                    // again, which sends confirm again rather than only
                                                    // the profile request.
                                                    actionButton.setEnabled(true);
                                                    codeEditText.setEnabled(true);

                                                    Toast.makeText(getApplicationContext(),
                                                            getString(R.string.login_net_error), Toast.LENGTH_LONG).show();
                                                }
                                            });

                                        } else {

                                            actionButton.setEnabled(true);
                                            codeEditText.setEnabled(true);

                                            Toast.makeText(getApplicationContext(),
                                                    getString(R.string.login_error), Toast.LENGTH_LONG).show();

                                        }

                                    } else {
                                        // A non-2xx status during confirm shows the same generic
                                        // error as an unrecognised result.
                                        Log.d(TAG, "not successful: " + response.code());

                                        actionButton.setEnabled(true);
                                        codeEditText.setEnabled(true);

                                        Toast.makeText(getApplicationContext(),
                                                getString(R.string.login_error), Toast.LENGTH_LONG).show();
                                    }

                                }

                                @Override
                                public void onFailure(Call<StringResponse> call, Throwable t) {
                                    Log.d(TAG, "api confirm() failed:");
                                    t.printStackTrace();

                                    if (isDestroyed() || isFinishing()) {
                                        return;
                                    }

                                    // A network failure on confirm keeps the user in step 2 with
                                    // the typed code, ready to resend.
                                    actionButton.setEnabled(true);
                                    codeEditText.setEnabled(true);

                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.login_net_error), Toast.LENGTH_LONG).show();

                                }
                            });
                        }
                    }
                }
        });

        // setText fires the watchers above. The phone watcher and then the code watcher each set
        // the button state, and the block below overrides both to match the restored step.
        phoneEditText.setText(model.getPhone());
        codeEditText.setText(model.getCode());

        if (!model.getWasCodeSent()) {

            // First step: the button reflects only whether a full 10-digit phone was restored.
            actionButton.setEnabled(model.getPhone().length() == 10);
            actionButton.setTag(0);

        } else {

            // Code already sent: this repeats the "success" branch's switch to step 2, but the
            // button is enabled when a restored code already has five raw digits.
            phoneEditText.setEnabled(false);
            actionButton.setText(getString(R.string.login_check_otp));
            actionButton.setTag(1);
            actionButton.setEnabled(codeEditText.getRawText().length() == 5);
            codeEditText.setVisibility(View.VISIBLE);
            codeEditText.requestFocus();

        }

    }

    /**
     * finish() removes the login screen from the back stack, so Back from MainActivity does not
     * return here.
     */
    private void startMainActivity() {

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);

        finish();

    }

}
