/*
 * Shows the inform list fetched from the client service. It reloads on every resume, on swipe-down
 * and on retry from the error fragment. load() sends an asynchronous request and keeps its Call in
 * a field so onStop can cancel it. The callback either builds a SimpleAdapter with one map per
 * inform or switches UIStateHelper to the empty or error state. Tapping a row opens InformActivity
 * with that inform's id. Unread informs get a trailing tab, which the adapter's view binder shows
 * as bold text.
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

public class InformListActivity extends AppCompatActivity implements LoadErrorFragment.OnRetryLoadListener {

	private static final String TAG = "InformListActivity";

	private UIStateHelper ui;
	private ClientService clientService;
	/**
	 * The latest request from load(). Each load replaces it, so onStop cancels only the most
	 * recent one.
	 */
	private Call<List<InformModel>> call;
	private SwipeRefreshLayout layout;

	private ListView lv;
	/**
	 * Keys of the per-row maps. SimpleAdapter copies the value under each key in mFrom into the
	 * view with the id at the same index in mTo.
	 */
	final String ATTRIBUTE_NAME_HEADER = "list_item_1i3l_header";
	final String ATTRIBUTE_NAME_FOOTER = "list_item_1i3l_footer";
	final String ATTRIBUTE_NAME_TEXT = "list_item_1i3l_text";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inform_list);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		clientService = ServiceUtils.getClientService();

		layout = findViewById(R.id.erm_msg_list_swipe_layout);

		// Swipe-down reloads through load(), which turns the spinner on itself, so the indicator
		// stays visible until a callback clears it.
		layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
				load();
			}
		});

		layout.setColorSchemeResources(R.color.colorAccent);

		lv = findViewById(R.id.erm_msg_list);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				@SuppressWarnings("unchecked")
				HashMap<String, Object> item = (HashMap) parent.getItemAtPosition(position);

				Intent intent = new Intent(getApplicationContext(), InformActivity.class);

				Bundle bundle = new Bundle();
				bundle.putLong("id", (long)item.get("id"));

				intent.putExtras(bundle);

				// Disabled so a second tap cannot start another InformActivity. onResume enables
				// the list again when the user comes back.
				lv.setEnabled(false);
				startActivity(intent);
			}
		});

		// Switches between the content frame holding the list and the state frame used for the
		// empty and error views.
		ui = new UIStateHelper(this, R.id.erm_msg_list_content_frame, R.id.erm_msg_list_state_frame);
		ui.setEmptyMessage("Пока оповещений нет");

	}

	@Override
	protected void onResume() {

		super.onResume();
		lv.setEnabled(true);
		// Runs on the first start after onCreate and on every return to the screen, so the list is
		// fetched again each time.
		load();

	}

	@Override
	public void retryLoad() {

		Log.i(TAG, "RETRY");

		load();

	}

	@Override
	protected void onStop() {

		super.onStop();

		// A cancelled Retrofit call goes to onFailure, which checks isCanceled() and leaves the
		// views untouched.
		if (call != null) {
			Log.i(TAG, "Cancelling retrofit request");
			call.cancel();
		}

	}

	private void load() {

		// The spinner is shown for every load. Each callback clears it, except when the activity
		// is gone or, in onFailure, when the call was cancelled.
		layout.setRefreshing(true);

		call = clientService.getInformList();

		call.enqueue(new Callback<List<InformModel>>() {

			@Override
			public void onResponse(Call<List<InformModel>> call, Response<List<InformModel>> response) {

				Log.d(TAG, "getInformList() responded");

				// Responses can arrive after the user has left. Views of a finishing or destroyed
				// activity are not touched.
				if(isFinishing() || isDestroyed()) {
					Log.i(TAG, "Activity gone");
					return;
				}

				layout.setRefreshing(false);

				if (response.isSuccessful()) {

					List<InformModel> result = response.body();

					if(result.size() > 0) {

						String mFrom[] = {ATTRIBUTE_NAME_HEADER, ATTRIBUTE_NAME_TEXT, ATTRIBUTE_NAME_FOOTER};
						int mTo[] = {R.id.list_item_1i3l_header, R.id.list_item_1i3l_text, R.id.list_item_1i3l_footer};

						// Sized to the response so the list never has to grow while it is filled.
						ArrayList<Map<String, Object>> data = new ArrayList<>(result.size());

						Map<String, Object> m;

						for (InformModel inform : result) {

							m = new HashMap<>();

							// "id" is not in mFrom, so it is never displayed. The row click
							// listener reads it.
							m.put("id", inform.id);

							// a trailing tab marks unread items, rendered bold by the binder below
							if(inform.is_new) {
								// The tab is added to the freshly deserialized model objects of
								// this response, so it is never added twice.
								inform.subject += "\t";
								inform.text += "\t";
							}

							m.put(ATTRIBUTE_NAME_HEADER, inform.subject);

							// Line breaks are removed so the preview is one run of text. For
							// example, "Hi\r\nthere" becomes "Hithere".
							String preview = inform.text.replaceAll("\\n","").replaceAll("\\r","");
							m.put(ATTRIBUTE_NAME_TEXT, preview);
							// The footer date gets no tab, so the binder always sets it to the
							// normal typeface.
							inform.created_at = Utility.reformatDateTimeToDateForDisplay(inform.created_at).toUpperCase();
							m.put(ATTRIBUTE_NAME_FOOTER, inform.created_at);

							data.add(m);

						}

						SimpleAdapter ad = new SimpleAdapter(getApplicationContext(), data, R.layout.list_item_1i3l, mFrom, mTo);

						SimpleAdapter.ViewBinder binder = new SimpleAdapter.ViewBinder() {
							@Override
							public boolean setViewValue(View view, Object object, String value) {
								// The header is coloured on every row. Bold is applied to any
								// bound value that carries the unread tab, so header and text each
								// get it and the footer never does. Other values are set back to
								// normal, as a recycled row may still be bold.
								TextView tv = (TextView) view;
								if (view.getId() == R.id.list_item_1i3l_header) {
									tv.setTextColor(getResources().getColor(R.color.colorPrimary));
								}
								if (value.contains("\t")) {
									tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
								}
								else {
									tv.setTypeface(Typeface.create(tv.getTypeface(), Typeface.NORMAL));
								}
								// Returning false lets SimpleAdapter still set the text itself, so
								// the marker tab stays in the displayed string.
								return false;
							}
						};

						ad.setViewBinder(binder);

						lv.setAdapter(ad);

						ui.setContentView();

					} else {

						// The adapter is cleared so rows from an earlier load do not stay behind
						// the empty view.
						lv.setAdapter(null);
						ui.setEmptyView();

					}

				} else { // not successful

					// A non-2xx HTTP status shows the error view, whose retry button calls
					// retryLoad().
					lv.setAdapter(null);
					ui.setErrorView();

				}

			}

			@Override
			public void onFailure(Call<List<InformModel>> call, Throwable t) {

				// A call cancelled in onStop keeps the list; onResume loads it again.
				if(isFinishing() || isDestroyed() || call.isCanceled()) {
					return;
				}

				// A real network or conversion failure clears the spinner and the list, then shows
				// the error view with its retry button.
				layout.setRefreshing(false);
				lv.setAdapter(null);
				ui.setErrorView();

				t.printStackTrace();
			}

		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the action bar shows only the up arrow.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// The up arrow enabled in onCreate just finishes this activity.
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
