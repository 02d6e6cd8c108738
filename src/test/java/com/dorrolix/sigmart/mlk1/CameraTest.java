/*
 * Tests the camera screens for a user who is logged in. One test opens a server camera. Another
 * retries after a server error. A third adds local cameras up to the limit, opens one and deletes
 * one. The last checks that a missing description is left out.
 */
package com.dorrolix.sigmart.mlk1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.StartApp;

public class CameraTest extends AppTestBase {

    @Before
    public void logIn() throws Exception {
        login("79161234567");
    }

    /**
     * Finds each list by the frame CameraListActivity adds it to.
     */
    private static Fragment fragment(FragmentActivity cameras, int frame) {
        return cameras.getSupportFragmentManager().findFragmentById(frame);
    }

    private static ListView list(Fragment fragment) {
        ListView lv = fragment.requireView().findViewById(R.id.camera_list_list_view);
        // The adapter is set only when loading completes, so waiting for it means the rows are
        // ready.
        StartApp.waitUntil(() -> lv.getAdapter() != null);
        return lv;
    }

    /** The local list's menu as the activity would show it. */
    private static Menu menu(Fragment local) {
        // PopupMenu provides a Menu and an inflater, so the fragment's options menu can be built
        // and prepared without an action bar.
        PopupMenu popup = new PopupMenu(local.requireContext(), local.requireView());
        local.onCreateOptionsMenu(popup.getMenu(), popup.getMenuInflater());
        local.onPrepareOptionsMenu(popup.getMenu());
        return popup.getMenu();
    }

    private static Activity viewOf(Activity from) {
        // Starts the activity whose intent the screen launched most recently.
        return StartApp.follow(shadowOf(from).getNextStartedActivity());
    }

    @Test
    public void aServerCameraOpensItsStreamWithTitleAndDescription() {
        Activity cameras = StartApp.launch();
        cameras.findViewById(R.id.main_menu_container).findViewWithTag(R.string.mm_cameras_caption).performClick();
        FragmentActivity screen = (FragmentActivity) viewOf(cameras);
        // Clicks the second server row; the assertions below expect it to be the stub's "Подъезд
        // 1" camera.
        shadowOf(list(fragment(screen, R.id.camera_list_server_frame))).performItemClick(1);

        Activity view = viewOf(screen);
        assertTrue(StartApp.screenText(view).contains("Подъезд 1\nВход в подъезд\n"));
        VideoView video = view.findViewById(R.id.camera_view_video);
        assertEquals("rtsp://127.0.0.1:8554/entrance", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
    }

    @Test
    public void theServerListsErrorViewRetriesThroughTheActivity() throws Exception {
        // The first request gets 500, which shows the error view. The retry's request gets a
        // one-camera array.
        mock(reply(500, ""), reply(200, "[{\"uri\":\"rtsp://cam\",\"display_name\":\"Двор\",\"description\":\"\"}]"));
        FragmentActivity screen = Robolectric.buildActivity(CameraListActivity.class).setup().get();
        Fragment server = fragment(screen, R.id.camera_list_server_frame);
        StartApp.waitUntil(() -> server.requireView().findViewById(R.id.load_error_retry_button) != null);
        // The click reaches CameraListActivity.retryLoad, which makes each list fragment reload.
        server.requireView().findViewById(R.id.load_error_retry_button).performClick();
        assertEquals(1, list(server).getAdapter().getCount());
        assertEquals(View.VISIBLE, server.requireView().findViewById(R.id.camera_list_content_frame).getVisibility());
    }

    @Test
    public void localCamerasAreAddedOpenedAndDeletedOneByOne() {
        ActivityController<CameraListActivity> controller = Robolectric.buildActivity(CameraListActivity.class).setup();
        Fragment local = fragment(controller.get(), R.id.camera_list_local_frame);
        // The preferences are fresh, so the local list starts empty.
        assertTrue(StartApp.screenText(controller.get()).contains("Список камер пуст"));

        for (int i = 1; i <= SysConfig.MAX_LOCAL_CAMERA_NUM; i++) {
            // Item 0 is the add item, and it stays visible while the count is below the limit.
            assertTrue(menu(local).getItem(0).isVisible());
            local.onOptionsItemSelected(menu(local).getItem(0));
            Activity add = viewOf(controller.get());
            ((EditText) add.findViewById(R.id.new_camera_name)).setText("Камера " + i);
            // The first save has no URI, so the screen stays open with the incomplete toast.
            add.findViewById(R.id.new_camera_save_button).performClick();
            assertFalse(add.isFinishing());
            assertEquals(add.getString(R.string.new_camera_incomplete), ShadowToast.getTextOfLatestToast());
            ((EditText) add.findViewById(R.id.new_camera_uri)).setText("rtsp://cam/" + i);
            add.findViewById(R.id.new_camera_save_button).performClick();
            assertTrue(add.isFinishing());
            // Pausing and resuming the activity lets the list reload the stored cameras before the
            // next menu check.
            controller.pause().resume();
        }
        // Once MAX_LOCAL_CAMERA_NUM cameras (4) are stored, the add item is hidden.
        assertFalse(menu(local).getItem(0).isVisible());

        ListView lv = list(local);
        shadowOf(lv).performItemClick(2);
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("rtsp://cam/3", opened.getStringExtra("video_uri"));
        assertTrue(opened.getBooleanExtra("local", false));

        // Row 1, "Камера 2", has an action button that asks for confirmation; the dialog's
        // positive button confirms the deletion.
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.main_menu_item_action).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the pending main-looper work so the deletion is shown before the count is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(SysConfig.MAX_LOCAL_CAMERA_NUM - 1, lv.getAdapter().getCount());
        String names = "";
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            names += ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.main_menu_item_caption)).getText() + ";";
        }
        // The order is kept and only "Камера 2" is gone.
        assertEquals("Камера 1;Камера 3;Камера 4;", names);
        // Below the limit again, so the add item comes back.
        assertTrue(menu(local).getItem(0).isVisible());
    }

    @Test
    public void theCameraViewLeavesOutAMissingDescription() {
        // No description_camera extra is given, as for a local camera.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraViewActivity2.class)
                .putExtra("video_uri", "rtsp://cam/1").putExtra("title", "Камера 1").putExtra("local", true);
        Activity view = StartApp.follow(intent);
        assertEquals(View.GONE, view.findViewById(R.id.camera_view_description).getVisibility());
        assertEquals("Камера 1", ((TextView) view.findViewById(R.id.camera_view_title)).getText().toString());
    }
}
