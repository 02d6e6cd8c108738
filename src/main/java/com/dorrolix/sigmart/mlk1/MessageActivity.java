/*
 * Shows one message, whose id arrives as the intent extra "id". load shows a progress view,
 * requests the message through the client service, and fills four text views, then switches the
 * state helper to content on success or to the error view otherwise. A retry from the load-error
 * fragment runs load again, and onStop cancels the pending request. Without an id, the empty view
 * is shown and no request is made.
 */
package com.dorrolix.sigmart.mlk1;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageActivity extends AppCompatActivity implements LoadErrorFragment.OnRetryLoadListener {

    private static final String TAG = "MessageActivity";
    private ClientService clientService;
    /**
     * Each load overwrites this, so onStop cancels only the latest attempt.
     */
    private Call<MessageModel> call;

    private Long msgId;

    private TextView from;
    private TextView subject;
    private TextView datetime;
    private TextView text;

    private MessageModel message;
    private UIStateHelper ui;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        // The up arrow is handled in onOptionsItemSelected by finishing the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        clientService = ServiceUtils.getClientService();

        from = findViewById(R.id.message_from_text_view);
        subject = findViewById(R.id.message_subject_text_view);
        text = findViewById(R.id.message_text_view);
        datetime = findViewById(R.id.message_datetime_text_view);

        ui = new UIStateHelper(this, R.id.message_content_frame, R.id.message_state_frame);

        Bundle b = getIntent().getExtras();
        // getLong returns 0 for a missing key, so containsKey is what tells a missing id apart
        // from an id of 0.
        if(b != null && b.containsKey("id")) {
            msgId = b.getLong("id");
            load();
        }
        else {
            ui.setEmptyView();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A cancelled call is delivered to onFailure. If the activity is only stopped and not
        // finishing, that sets the error view, so on return the user sees the error state, where
        // retry is available.
        if(call != null)
            call.cancel();
    }

    @Override
    public void retryLoad() {
        Log.i(TAG, "RETRY");
        load();
    }

    private void load() {
        // The progress view replaces any earlier error view before each request, retries included.
        ui.setProgressView();

        call = clientService.getMessage(msgId);
        call.enqueue(new Callback<MessageModel>() {
            @Override
            public void onResponse(Call<MessageModel> call, Response<MessageModel> response) {
                Log.d(TAG, "getMessage() responded");

                // Checked first, so no view or field is touched after the screen starts leaving.
                if (isFinishing() || isDestroyed()) {
                    Log.i(TAG, "Activity gone");
                    return;
                }

                if (response.isSuccessful()) {
                    message = response.body();

                    // A 2xx response with a null body, for example an empty one, is treated as an
                    // error.
                    if(message != null) {
                        from.setText(message.from);
                        subject.setText(message.subject);
                        datetime.setText(Utility.reformatDateTimeForDisplay(message.created_at));
                        text.setText(message.text);

                        ui.setContentView();
                    }
                    else {
                        ui.setErrorView();
                    }
                } else {
                    // The message is cleared on any failure, so the field holds a message only
                    // after a load that succeeded.
                    message = null;
                    ui.setErrorView();
                }
            }

            @Override
            public void onFailure(Call<MessageModel> call, Throwable t) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                message = null;
                ui.setErrorView();
                t.printStackTrace();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home button finishes this activity and returns to the screen below it in the back
        // stack.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated, so nothing is added to the action bar.
        return true;
    }
}
