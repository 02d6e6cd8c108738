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

/**
 * Shows the message list, reloading on every resume, on swipe and on retry from the error
 * fragment, with empty and error states in place of the list.
 */
public class MessageListActivity extends AppCompatActivity implements LoadErrorFragment.OnRetryLoadListener {
    private static final String TAG = "MCMsgListActivity";

    private ClientService clientService;
    private Call<List<MessageModel>> call;
    private ListView lv;
    private SwipeRefreshLayout layout;
    private UIStateHelper ui;

    final String ATTRIBUTE_NAME_HEADER = "list_item_1i3l_header";
    final String ATTRIBUTE_NAME_FOOTER = "list_item_1i3l_footer";
    final String ATTRIBUTE_NAME_TEXT = "list_item_1i3l_text";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        clientService = ServiceUtils.getClientService();

        layout = findViewById(R.id.msg_list_swipe_layout);
        layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
                load();
            }
        });
        layout.setColorSchemeResources(R.color.colorAccent);

        lv = findViewById(R.id.mgmt_company_msg_list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                  {
                                      @Override
                                      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                          // Rows are the maps built in load(), so "id" holds the
                                          // message's Long id; a null id would fail when unboxed
                                          // to long.
                                          HashMap<String,Object> item = (HashMap<String,Object>)parent.getItemAtPosition(position);

                                          Intent intent = new Intent(getApplicationContext(), MessageActivity.class);
                                          Bundle bundle = new Bundle();
                                          bundle.putLong("id", (long)item.get("id"));
                                          intent.putExtras(bundle);
                                          // Blocks a second tap from opening another
                                          // MessageActivity before this one stops; onResume
                                          // enables the list again.
                                          lv.setEnabled(false);
                                          startActivity(intent);
                                      }
                                  }
        );
        ui = new UIStateHelper(this, R.id.msg_list_content_frame, R.id.msg_list_state_frame);
        ui.setEmptyMessage("Пока новостей нет");
    }

    @Override
    public void retryLoad() {
        Log.i(TAG, "RETRY");
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        lv.setEnabled(true);
        // Reloads on every return from a message, so the list and its bold state are refreshed
        // after reading.
        load();
    }

    private void load() {
        layout.setRefreshing(true);

        call = clientService.getMessageList();
        call.enqueue(new Callback<List<MessageModel>>() {
            @Override
            public void onResponse(Call<List<MessageModel>> call, Response<List<MessageModel>> response) {
                Log.d(TAG, "getMessageList() responded");

                // The response can arrive after the activity has finished, when its views should
                // no longer be touched.
                if (isFinishing() || isDestroyed()) {
                    Log.i(TAG, "Activity gone");
                    return;
                }

                layout.setRefreshing(false);

                if (response.isSuccessful()) {
                    List<MessageModel> result = response.body();
                    if (result.size() > 0) {
                        String[] from = { ATTRIBUTE_NAME_HEADER, ATTRIBUTE_NAME_TEXT, ATTRIBUTE_NAME_FOOTER }; // берем данные из "header" "text" "footer"
                        int[] to = { R.id.list_item_1i3l_header, R.id.list_item_1i3l_text, R.id.list_item_1i3l_footer }; // список
                        ArrayList<Map<String, Object>> data = new ArrayList<>(result.size());

                        for (MessageModel msg: result) {
                            Map<String, Object> m = new HashMap<>();
                            m.put("id", msg.id);

                            // A trailing tab marks new items for the binder below; it is added
                            // before newline stripping, which keeps tabs.
                            if (msg.is_new) {
                                msg.subject += "\t"; // tab will be used for decision to change font to bold
                                msg.text += "\t"; // tab will be used for decision to change font to bold
                            }
                            m.put(ATTRIBUTE_NAME_HEADER, msg.subject);
                            // Gives a one-line preview, e.g. "Hi\r\nall" becomes "Hiall".
                            String preview = msg.text.replaceAll("\\n", "").replaceAll("\\r", "");
                            m.put(ATTRIBUTE_NAME_TEXT, preview);
                            // Overwrites the model's date with its display form.
                            msg.created_at = Utility.reformatDateTimeToDateForDisplay(msg.created_at).toUpperCase();
                            m.put(ATTRIBUTE_NAME_FOOTER, msg.created_at);
                            data.add(m);
                        }

                        SimpleAdapter ad = new SimpleAdapter(getApplicationContext(), data, R.layout.list_item_1i3l, from, to);

                        SimpleAdapter.ViewBinder binder = new SimpleAdapter.ViewBinder() {
                            @Override
                            public boolean setViewValue(View view, Object object, String value) {
                                // will be called for a single field
                                TextView tv = (TextView)view;
                                if (view.getId() == R.id.list_item_1i3l_header)
                                {
                                    // do stuff with field of header
                                    tv.setTextColor(getResources().getColor(R.color.colorPrimary));
                                }

                                // Applies to header and text alike; any value with a tab, not only
                                // the marker, turns bold. Other values are set back to normal, as a
                                // recycled row may still be bold.
                                if(value.contains("\t"))
                                {
                                    // make text bold
                                    tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
                                }
                                else
                                {
                                    tv.setTypeface(Typeface.create(tv.getTypeface(), Typeface.NORMAL));
                                }

                                // Returning false lets SimpleAdapter still set the text itself
                                // after the styling above.
                                return false;
                            }
                        };

                        ad.setViewBinder(binder);

                        lv.setAdapter(ad);
                        ui.setContentView();
                    } else {
                        // Clears old rows so they don't remain behind the empty view.
                        lv.setAdapter(null);
                        ui.setEmptyView();
                    }
                } else {
                    // Any non-2xx response is shown like a network failure.
                    lv.setAdapter(null);
                    ui.setErrorView();
                }
            }
            @Override
            public void onFailure(Call<List<MessageModel>> call, Throwable t) {
                // A call cancelled in onStop keeps the list; onResume loads it again.
                if (isFinishing() || isDestroyed() || call.isCanceled()) {
                    return;
                }

                Log.d(TAG, "getMessageList() failed");
                layout.setRefreshing(false);
                lv.setAdapter(null);
                ui.setErrorView();
                t.printStackTrace();
            }
        });
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Only the latest request is held here. Retrofit reports a cancel through onFailure,
        // which leaves the list as it is; onResume replaces it with a fresh load.
        if (call != null) {
            Log.i(TAG, "Cancelling retrofit request");
            call.cancel();
        }
    }

    @Override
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
        // Returning true shows a menu with nothing inflated into it.
        return true;
    }
}
