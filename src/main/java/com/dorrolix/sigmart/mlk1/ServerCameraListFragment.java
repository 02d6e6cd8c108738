/*
 * Lists server cameras from ClientService.getCameraList in a swipe-to-refresh ListView; tapping a
 * row opens CameraViewActivity2 with that camera's uri, name and description and a "local" flag of
 * false. Setup and the first load run in onActivityCreated, once the fragment's view exists, and a
 * swipe or a retry from the error view runs load() again. Callbacks check isAdded() before
 * touching views, and the list is disabled on a tap until onResume enables it again.
 */
package com.dorrolix.sigmart.mlk1;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServerCameraListFragment extends Fragment implements LoadErrorFragment.OnRetryLoadListener {

    private static final String TAG = "ServerCameraListFrgmnt";

    private ListView lv;

    private SwipeRefreshLayout layout;

    private ClientService clientService;

    private UIStateHelper ui;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_camera_list, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v(TAG, "onActivityCreated started");

        clientService = ServiceUtils.getClientService();

        layout = getView().findViewById(R.id.camera_list_swipe_layout);
        layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
                load();
            }
        });
        layout.setColorSchemeResources(R.color.colorAccent);

        lv = getView().findViewById(R.id.camera_list_list_view);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The "uri", "display_name" and "description" entries are the raw values load()
                // put in each row; each is converted with toString() for the extras.
                HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);

                Intent intent = new Intent(getActivity(), CameraViewActivity2.class);
                Bundle b = new Bundle();
                b.putString("video_uri", item.get("uri").toString());
                b.putString("title", item.get("display_name").toString());
                b.putString("description_camera", item.get("description").toString());
                b.putBoolean("local", false);
                intent.putExtras(b);

                // re-enabled in onResume, prevents opening the camera twice
                lv.setEnabled(false);

                startActivity(intent);
            }
        });

        // The empty message is set before the first load so an empty list already shows it.
        ui = new UIStateHelper(this, R.id.camera_list_content_frame, R.id.camera_list_state_frame);
        ui.setEmptyMessage("Список камер пуст");

        // Unlike the poll list, loading here happens once at setup and not on every resume; later
        // reloads come from a swipe or a retry.
        load();

    }

    @Override
    public void onResume() {
        super.onResume();

        // onActivityCreated runs before onResume, so lv is set here; this also undoes the disable
        // done by a tap before the camera screen opened.
        lv.setEnabled(true);
    }

    @Override
    public void retryLoad() {
        Log.i(TAG, "RETRY");
        load();
    }

    private void load() {

        Log.v(TAG, "load()");

        layout.setRefreshing(true);

        Call<List<CameraModel>> call = clientService.getCameraList();

        call.enqueue(new Callback<List<CameraModel>>() {
            @Override
            public void onResponse(Call<List<CameraModel>> call, Response<List<CameraModel>> response) {
                Log.d(TAG, "getCameraList() responded");

                // After the fragment is detached its views must not be touched, so the response is
                // dropped.
                if( !isAdded() ) {
                    Log.i(TAG, "Fragment has been detached");
                    return;
                }

                layout.setRefreshing(false);
                if(response.isSuccessful()) {
                    List<CameraModel> result = response.body();

                    if( result.size() > 0 ) {
                        // from and to pair by position; the image key holds a drawable resource
                        // id, which SimpleAdapter sets on the icon ImageView.
                        String[] from = {ATTRIBUTE_NAME_TEXT, ATTRIBUTE_NAME_DESCRIPTION, ATTRIBUTE_NAME_IMAGE};
                        int[] to = {R.id.main_menu_item_caption, R.id.main_menu_item_description, R.id.main_menu_item_icon};

                        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(result.size());
                        Map<String, Object> m;
                        for(CameraModel cam : result) {
                            m = new HashMap<String, Object>();
                            // The raw keys are duplicated beside the display keys so the click
                            // handler reads values independent of the adapter bindings.
                            m.put("uri", cam.uri);
                            m.put("display_name", cam.display_name);
                            m.put("description", cam.description);
                            m.put(ATTRIBUTE_NAME_TEXT, cam.display_name);
                            m.put(ATTRIBUTE_NAME_DESCRIPTION, cam.description);
                            m.put(ATTRIBUTE_NAME_IMAGE, R.mipmap.ic_cameras);
                            data.add(m);
                        }

                        SimpleAdapter ad = new SimpleAdapter(getActivity(), data, R.layout.main_menu_item, from, to);
                        lv.setAdapter(ad);
                        ui.setContentView();
                    }
                    else {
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
            public void onFailure(Call<List<CameraModel>> call, Throwable t) {
                // The stack trace is printed even when detached; views are updated only while the
                // fragment is added.
                t.printStackTrace();

                if( isAdded() ) {
                    layout.setRefreshing(false);
                    lv.setAdapter(null);
                    ui.setErrorView();
                }
            }
        });

    }

    /**
     * Keys shared between the row maps and the from array; they must match for a value to be
     * shown.
     */
    final String ATTRIBUTE_NAME_TEXT = "main_menu_item_caption";
    final String ATTRIBUTE_NAME_DESCRIPTION = "main_menu_item_description";
    final String ATTRIBUTE_NAME_IMAGE = "main_menu_item_icon";

    private boolean myBooleanLocal = false;

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
