/*
 * Fetches the user's call list from the client service and shows each call as a three-line row.
 * UIStateHelper switches the screen between the list, an empty message and the retry view.
 * onResume, a swipe and retryLoad all go through load. load keeps the pending request in call so
 * that onStop can cancel it. Both callbacks return early once the activity is finishing or
 * destroyed, so a late reply never touches its views.
 */
package com.dorrolix.sigmart.mlk1;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the user's intercom calls: where each came from, what became of it and its date. Reloaded
 * on every resume, on swipe and on retry.
 */
public class CallHistoryActivity extends AppCompatActivity implements LoadErrorFragment.OnRetryLoadListener {
    private static final String TAG = "CallHistoryActivity";

    /**
     * Set once in onCreate, and load depends on it; onResume always follows onCreate, so the first
     * load finds it set.
     */
    private ClientService clientService;
    /**
     * Holds only the most recent request, because each load replaces it; this is the one onStop
     * cancels.
     */
    private Call<List<CallModel>> call;
    private ListView lv;
    private SwipeRefreshLayout layout;
    private UIStateHelper ui;

    /**
     * Keys of each row's map. SimpleAdapter copies the value under from[i] into the view whose id
     * is to[i].
     */
    final String ATTRIBUTE_NAME_HEADER = "list_item_1i3l_header";
    final String ATTRIBUTE_NAME_FOOTER = "list_item_1i3l_footer";
    final String ATTRIBUTE_NAME_TEXT = "list_item_1i3l_text";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        clientService = ServiceUtils.getClientService();

        layout = findViewById(R.id.call_history_swipe_layout);
        // A swipe reloads through the same path as onResume and retry.
        layout.setOnRefreshListener(this::load);
        layout.setColorSchemeResources(R.color.colorAccent);

        lv = findViewById(R.id.call_history_list);
        // Built after setContentView, because the helper looks up both frames in the activity's
        // view hierarchy.
        ui = new UIStateHelper(this, R.id.call_history_content_frame, R.id.call_history_state_frame);
        ui.setEmptyMessage("Звонков пока не было");
    }

    @Override
    public void retryLoad() {
        Log.i(TAG, "RETRY");
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    private void load() {
        // The spinner stays until a callback turns it off. Callbacks that return early leave it as
        // it is.
        layout.setRefreshing(true);

        call = clientService.getCallList();
        call.enqueue(new Callback<List<CallModel>>() {
            @Override
            public void onResponse(Call<List<CallModel>> call, Response<List<CallModel>> response) {
                // Once the activity is finishing or destroyed, no view is touched, including the
                // spinner.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                layout.setRefreshing(false);

                // Any non-2xx status clears the old adapter before the error view shows, so rows
                // from an earlier load are not left in the hidden content frame.
                if (!response.isSuccessful()) {
                    lv.setAdapter(null);
                    ui.setErrorView();
                    return;
                }
                List<CallModel> result = response.body();
                // An empty array shows the empty message rather than a blank list.
                if (result.isEmpty()) {
                    lv.setAdapter(null);
                    ui.setEmptyView();
                    return;
                }

                // from and to are paired by index: the header gets c.from, the middle line the
                // status and the footer the reformatted date.
                String[] from = { ATTRIBUTE_NAME_HEADER, ATTRIBUTE_NAME_TEXT, ATTRIBUTE_NAME_FOOTER };
                int[] to = { R.id.list_item_1i3l_header, R.id.list_item_1i3l_text, R.id.list_item_1i3l_footer };
                ArrayList<Map<String, Object>> data = new ArrayList<>(result.size());
                for (CallModel c : result) {
                    Map<String, Object> m = new HashMap<>();
                    m.put(ATTRIBUTE_NAME_HEADER, c.from);
                    m.put(ATTRIBUTE_NAME_TEXT, c.status);
                    // A created_at that is not in the server's form is shown as received, because
                    // Utility returns it unchanged.
                    m.put(ATTRIBUTE_NAME_FOOTER, Utility.reformatDateTimeForDisplay(c.created_at));
                    data.add(m);
                }
                lv.setAdapter(new SimpleAdapter(getApplicationContext(), data, R.layout.list_item_1i3l, from, to));
                ui.setContentView();
            }

            @Override
            public void onFailure(Call<List<CallModel>> call, Throwable t) {
                // A call cancelled in onStop keeps the list; onResume loads it again.
                if (isFinishing() || isDestroyed() || call.isCanceled()) {
                    return;
                }
                // Reached for network or conversion errors that were not cancelled; they are shown
                // the same way as a failed status.
                layout.setRefreshing(false);
                lv.setAdapter(null);
                ui.setErrorView();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // call is null only if load has never run.
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
