/*
 * Lists polls from ClientService.getVoteList in a swipe-to-refresh ListView and opens PollActivity
 * with the tapped poll's id. load() runs on every onResume, on a swipe and on a retry from the
 * error view, so coming back after voting refreshes the list. Each poll becomes a map row for
 * SimpleAdapter; new polls get a trailing tab in subject and text, which the ViewBinder turns into
 * bold text. UIStateHelper switches between content, empty and error states, and each callback
 * that finds the activity alive stops the swipe spinner.
 */
package com.dorrolix.sigmart.mlk1;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PollListActivity extends AppCompatActivity implements LoadErrorFragment.OnRetryLoadListener {

    private final static String TAG = "PollListActivity";
    private ListView lv;
    private SwipeRefreshLayout layout;

    private ClientService clientService;

    private UIStateHelper ui;

    /**
     * Sets up views and listeners only; the first load comes from onResume, which always follows
     * onCreate.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote_list);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        clientService = ServiceUtils.getClientService();

        layout = findViewById(R.id.vote_list_swipe_layout);
        layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
                load();
            }
        });
        layout.setColorSchemeResources(R.color.colorAccent);

        lv = findViewById(R.id.vote_list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The row is the HashMap built in load(); its "id" entry is the poll's Long id,
                // passed on under the same "id" key that PollActivity reads.
                HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
                Intent intent = new Intent(getApplicationContext(), PollActivity.class);
                Bundle b = new Bundle();
                b.putLong("id", (Long) item.get("id"));
                intent.putExtras(b);
                startActivity(intent);
            }
        });

        // Created here so it is ready before onResume calls load().
        ui = new UIStateHelper(this, R.id.vote_list_content_frame, R.id.vote_list_state_frame);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Loading on every resume covers both the first display and the return from PollActivity.
        load();
    }

    @Override
    public void retryLoad() {
        Log.i(TAG, "RETRY");
        load();
    }

    private void load() {

        // The spinner is shown even when the load comes from onResume rather than a swipe; both
        // callbacks turn it off.
        layout.setRefreshing(true);

        Call<List<PollModel>> call = clientService.getVoteList();

        call.enqueue(new Callback<List<PollModel>>() {
            @Override
            public void onResponse(Call<List<PollModel>> call, Response<List<PollModel>> response) {
                Log.d(TAG, "getVoteList() responded");
                // The answer may come after the user has left; skipping here avoids touching views
                // of a finished activity.
                if( isFinishing() || isDestroyed() ) {
                    Log.i(TAG, "Activity gone");
                    return;
                }

                layout.setRefreshing(false);
                if(response.isSuccessful()) {
                    List<PollModel> result = response.body();
                    if( result.size() > 0 ) {
                        // from and to pair by position: header key to header view, text key to
                        // text view, footer key to footer view.
                        String[] from = {ATTRIBUTE_NAME_HEADER, ATTRIBUTE_NAME_TEXT, ATTRIBUTE_NAME_FOOTER};
                        int[] to = {R.id.list_item_1i3l_header, R.id.list_item_1i3l_text, R.id.list_item_1i3l_footer};
                        String preview;

                        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(result.size());
                        Map<String, Object> m;
                        for(PollModel v : result) {
                            m = new HashMap<String, Object>();
                            // "id" is not among the from keys, so it is never displayed; it rides
                            // in the row only for the click handler.
                            m.put("id", v.id);
                            // a trailing tab marks new polls so the binder shows them in bold
                            if( v.is_new ) {
                                v.subject = v.subject + "\t";
                                v.text = v.text + "\t";
                            }
                            m.put(ATTRIBUTE_NAME_HEADER, v.subject);
                            // Removes LF and CR so the preview is one run of text: "Hi\r\nall"
                            // becomes "Hiall", with no space inserted; a trailing tab from a new
                            // poll stays.
                            preview = v.text.replaceAll("\\n", "").replaceAll("\\r", "");
                            m.put(ATTRIBUTE_NAME_TEXT, preview);
                            // The date is shortened to a date-only form and uppercased, and the
                            // result is written back into the model before it goes into the row.
                            v.created_at = Utility.reformatDateTimeToDateForDisplay(v.created_at).toUpperCase();
                            m.put(ATTRIBUTE_NAME_FOOTER, v.created_at);

                            data.add(m);
                        }

                        SimpleAdapter ad = new SimpleAdapter(getApplicationContext(), data, R.layout.list_item_1i3l, from, to);
                        // The header is always recolored, and any value containing a tab is made
                        // bold; the rest are set back to normal, as a recycled row may be bold.
                        // Returning false lets SimpleAdapter still set the text itself, so the tab
                        // stays in the shown string.
                        SimpleAdapter.ViewBinder binder = new SimpleAdapter.ViewBinder() {
                            @Override
                            public boolean setViewValue(View view, Object object, String value) {
                                TextView tv = (TextView) view;

                                if( view.getId() == R.id.list_item_1i3l_header ) {
                                    tv.setTextColor(getResources().getColor(R.color.colorPrimary));
                                }

                                // The footer never carries a tab, so it is always set to normal;
                                // for a new poll both header and text turn bold.
                                if (value.contains("\t")) {
                                    tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
                                }
                                else {
                                    // Typeface.create with NORMAL drops the bold that a reused row
                                    // may still carry.
                                    tv.setTypeface(Typeface.create(tv.getTypeface(), Typeface.NORMAL));
                                }

                                return false;
                            }
                        };
                        ad.setViewBinder(binder);
                        lv.setAdapter(ad);

                        ui.setContentView();
                    }
                    else {
                        // Clearing the adapter removes rows from an earlier load so they don't
                        // linger behind the empty or error state.
                        lv.setAdapter(null);
                        ui.setEmptyView();
                    }
                }
                else {
                    lv.setAdapter(null);
                    ui.setErrorView();
                }

            }

            @Override
            public void onFailure(Call<List<PollModel>> call, Throwable t) {
                if( isFinishing() || isDestroyed() ) {
                    return;
                }
                Log.d(TAG, "getPollList() failed");
                layout.setRefreshing(false);
                lv.setAdapter(null);
                ui.setErrorView();
                t.printStackTrace();
            }
        });

    }

    final String ATTRIBUTE_NAME_IMAGE = "vote_list_item_image";
    final String ATTRIBUTE_NAME_HEADER = "vote_list_item_header";
    final String ATTRIBUTE_NAME_TEXT = "vote_list_item_text";
    final String ATTRIBUTE_NAME_FOOTER = "vote_list_item_footer";
    final String ATTRIBUTE_NAME_RESULT = "vote_list_item_result";
    final String ATTRIBUTE_NAME_STATUS = "vote_list_item_status";
    final String ATTRIBUTE_NAME_VOTES = "vote_list_item_votes_num";

    int result_items[] = {R.mipmap.ic_vote_done, R.mipmap.ic_vote_done, R.mipmap.ic_vote_none};
    String ic_status[] = new String[]{"ОТКРЫТО", "ОТКРЫТО", "ЗАКРЫТО"};
    String votes_items[] = new String[]{"12 голосов", "3 голоса", "35 голосов"};


    /**
     * Only the up arrow is handled here; it finishes this screen.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so returning true adds no items.
        return true;
    }

}
