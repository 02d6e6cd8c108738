/*
 * Lists cameras saved locally as a JSON array under the camera_list key in the default shared
 * preferences. From here the user can delete a camera, open its viewer or open the add screen.
 * load() parses the stored array, builds one map per camera and binds rows through a SimpleAdapter
 * subclass whose getView fills each row itself and wires a delete action. load() runs on every
 * resume, swipe-down, retry and deletion, and ends by invalidating the options menu. That makes
 * onPrepareOptionsMenu show the first item only while canAdd() allows more cameras. The cameras
 * field holds the last parsed array, and canAdd() checks it.
 */
package com.dorrolix.sigmart.mlk1;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocalCameraListFragment extends Fragment implements LoadErrorFragment.OnRetryLoadListener {

	private static final String TAG = "LocalCameraListFrgmnt";

	private UIStateHelper ui;
	private SharedPreferences sp;
	private SwipeRefreshLayout layout;

	private ListView lv;
	final String ATTRIBUTE_NAME_TEXT = "main_menu_item_caption";
	final String ATTRIBUTE_NAME_DESCRIPTION = "main_menu_item_description";
	final String ATTRIBUTE_NAME_IMAGE = "main_menu_item_icon";
	final String ATTRIBUTE_NAME_ACTION = "main_menu_item_action";

	//привязка к массиву
	private CameraModel cameras[];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the framework never calls onCreateOptionsMenu or onPrepareOptionsMenu for
		// this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_camera_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

		// Views are looked up here because getView() is non-null only after onCreateView has
		// returned.
		layout = getView().findViewById(R.id.camera_list_swipe_layout);

		layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
				load();
			}
		});

		layout.setColorSchemeResources(R.color.colorAccent);

		lv = getView().findViewById(R.id.camera_list_list_view);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				@SuppressWarnings("unchecked")
				HashMap<String, Object> item = (HashMap) parent.getItemAtPosition(position);

				Intent intent = new Intent(getActivity(), CameraViewActivity2.class);

				Bundle bundle = new Bundle();
				// "uri" and "display_name" are extra keys in each row map, kept only so this click
				// can pass them on.
				bundle.putString("video_uri", item.get("uri").toString());
				bundle.putString("title", item.get("display_name").toString());
				bundle.putBoolean("local", true);
				intent.putExtras(bundle);

				// Disabled so a second tap cannot open another viewer. onResume enables the list
				// again.
				lv.setEnabled(false);
				startActivity(intent);
			}
		});

		ui = new UIStateHelper(this, R.id.camera_list_content_frame, R.id.camera_list_state_frame);
		ui.setEmptyMessage("Список камер пуст");

	}

	@Override
	public void onResume() {

		super.onResume();
		lv.setEnabled(true);
		// Turned on before load(). load() runs synchronously and clears it again at its end.
		layout.setRefreshing(true);
		load();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void retryLoad() {
		Log.i(TAG, "RETRY");
		layout.setRefreshing(true);
		load();
	}

	/**
	 * True when nothing has been parsed yet, or when fewer than SysConfig.MAX_LOCAL_CAMERA_NUM
	 * cameras are stored. For example, with a limit of 4, three cameras allow adding and four do
	 * not.
	 */
	boolean canAdd() {
		return (cameras != null && cameras.length < SysConfig.MAX_LOCAL_CAMERA_NUM) || cameras == null;
	}

	private void load() {

		Log.v(TAG, "load()");

		try {

			// A missing key parses "[]" to an empty array. Malformed JSON throws, and the catch
			// below shows the error view.
			cameras = new Gson().fromJson(sp.getString("camera_list", "[]"), CameraModel[].class);

			// Gson returns null for a stored JSON null, which is handled the same as an empty
			// list.
			if (cameras != null && cameras.length > 0) {

				String mFrom[] = {ATTRIBUTE_NAME_TEXT, ATTRIBUTE_NAME_DESCRIPTION, ATTRIBUTE_NAME_IMAGE, ATTRIBUTE_NAME_ACTION};
				int mTo[] = {R.id.main_menu_item_caption, R.id.main_menu_item_description, R.id.main_menu_item_icon, R.id.main_menu_item_action};

				ArrayList<Map<String, Object>> data = new ArrayList<>(cameras.length);

				for (CameraModel cam : cameras) {
					Map<String, Object> m = new HashMap<>();
					m.put("uri", cam.uri);
					m.put("display_name", cam.display_name);
					m.put(ATTRIBUTE_NAME_TEXT, cam.display_name);
					m.put(ATTRIBUTE_NAME_DESCRIPTION, cam.description);
					// Stored as a resource id. getView turns it back into an int through toString
					// and Integer.valueOf.
					m.put(ATTRIBUTE_NAME_IMAGE, R.mipmap.ic_cameras);
					// The trash glyph text is only drawn as an icon once getView sets the
					// fontawesome typeface on it.
					m.put(ATTRIBUTE_NAME_ACTION, getString(R.string.fa_trash_icon));
					data.add(m);
				}

				// Loaded once per load() and shared by every row of this adapter.
				Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fontawesome.ttf");

				// getView is fully overridden and reads the maps in data directly, so mFrom and
				// mTo only satisfy the constructor.
				SimpleAdapter ad = new SimpleAdapter(getActivity(), data, R.layout.main_menu_item_actionable, mFrom, mTo) {

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {

						Log.v(TAG, "Pos: " + position);

						View v = convertView;

						// A recycled row view is reused as is. Every field is set again below, so
						// nothing from its old row remains.
						if (v == null) {
							LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							v = vi.inflate(R.layout.main_menu_item_actionable, null);
						}

						TextView txt_caption = v.findViewById(R.id.main_menu_item_caption);
						TextView txt_description = v.findViewById(R.id.main_menu_item_description);
						TextView txt_action = v.findViewById(R.id.main_menu_item_action);
						ImageView img = v.findViewById(R.id.main_menu_item_icon);

						txt_caption.setText(data.get(position).get(ATTRIBUTE_NAME_TEXT).toString());
						txt_description.setText(data.get(position).get(ATTRIBUTE_NAME_DESCRIPTION).toString());
						txt_action.setText(data.get(position).get(ATTRIBUTE_NAME_ACTION).toString());
						img.setImageResource(Integer.valueOf(data.get(position).get(ATTRIBUTE_NAME_IMAGE).toString()));

						txt_action.setTypeface(font);

						// The row index is stored on the view and read back in onClick, so the
						// dialog acts on the row that was tapped.
						txt_action.setTag(position);

						txt_action.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final Integer position = (Integer) v.getTag();
								new AlertDialog.Builder(getActivity())
										.setTitle("Удалить камеру")
										.setMessage("Вы уверены, что хотите удалить камеру?")
										.setIcon(android.R.drawable.ic_dialog_alert)
										.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int whichButton) {

												// Deletion re-reads the stored JSON rather than the
												// cameras field. The position still matches because
												// load() builds rows in the same order as the array.
												CameraModel[] cam_list = new Gson().fromJson(sp.getString("camera_list", "[]"), CameraModel[].class);

												// Skipping an empty store keeps the new array length
												// from becoming -1.
												if (cam_list.length > 0) {

													SharedPreferences.Editor edit = sp.edit();

													CameraModel[] cam_list_result = new CameraModel[cam_list.length-1];

													// copy every camera except the one at the removed position
													for (int i = 0; i < cam_list_result.length; i++) {
														// Example: with 4 cameras and position 1, the result
														// has 3 entries. i=0 copies cam_list[0], while i=1
														// and i=2 copy cam_list[2] and cam_list[3], so
														// cam_list[1] is dropped.
														if (i < position) {
															cam_list_result[i] = cam_list[i];
														} else {
															cam_list_result[i] = cam_list[i+1];
														}
													}

													edit.putString("camera_list", new Gson().toJson(cam_list_result));
													// apply() writes to disk asynchronously but updates
													// the in-memory preferences at once, so the load()
													// just below already reads the shortened list.
													edit.apply();

													layout.setRefreshing(true);
													load();

												}

											}}).setNegativeButton(android.R.string.no, null).show();
							}
						});

						return v;

					}

				};

				lv.setAdapter(ad);
				ui.setContentView();

			} else {
				// The adapter is cleared so the rows of the last deleted camera do not stay behind
				// the empty view.
				lv.setAdapter(null);
				ui.setEmptyView(true);
			}

			// Reached on both the content and the empty path, so the spinner never stays on after
			// a successful parse.
			layout.setRefreshing(false);

		} catch (Exception e) {
			Log.e(TAG, "Exception in load(): " + e);
			layout.setRefreshing(false);
			ui.setErrorView(false);
		}

		// Makes onPrepareOptionsMenu run again, so the first item's visibility follows the camera
		// count just loaded.
		getActivity().invalidateOptionsMenu();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.camera_list, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.camera_list_add) {
			// No result is awaited. When NewCameraActivity closes, onResume reloads the list from
			// preferences.
			Intent intent = new Intent(getActivity().getApplicationContext(), NewCameraActivity.class);
			startActivity(intent);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Only the first item of the inflated menu is toggled. It is visible only while canAdd()
		// is true.
		MenuItem mi = menu.getItem(0);
		mi.setVisible(canAdd());
		super.onPrepareOptionsMenu(menu);
	}

}
