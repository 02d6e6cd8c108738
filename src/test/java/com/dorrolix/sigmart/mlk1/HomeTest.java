/*
 * Tests the home screen's lock opening for users with several, one or no stored panels, along with
 * the push-token upload, the permission prompt and the token check on client-service calls. The
 * lock tests tap the home item and pick a row from the panel chooser when one appears. They then
 * compare the toast and the last entry of server.log with the expected lock request.
 */
package com.dorrolix.sigmart.mlk1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.StartApp;

public class HomeTest extends AppTestBase {

    /** Taps the home screen's open-lock item and waits for its toast. */
    private String openDoor() {
        // Cleared so the wait below sees this tap's toast, not one left by an earlier call in the
        // same test.
        ShadowToast.reset();
        Activity home = StartApp.launch();
        home.findViewById(R.id.main_menu_container).findViewWithTag(R.string.mm_user_open_lock_caption).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // A chooser is only handled when a dialog is showing; without one the tap is expected to
        // send the request at once.
        if (chooser != null) {
            ListView rows = chooser.getListView();
            assertEquals("Калитка", ((android.widget.TextView) rows.getAdapter().getView(1, null, rows)).getText().toString());
            // Picks row 1, the second stored panel, which the first test expects to be panel 12.
            rows.performItemClick(null, 1, 1);
        }
        StartApp.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void openDoorWithSeveralPanelsOpensTheChosenOne() throws Exception {
        login("79161234567");
        assertEquals("Открыто", openDoor());
        assertEquals("lock opened for 79161234567: panel 12", server.log.get(server.log.size() - 1));
    }

    @Test
    public void openDoorWithOneOrNoPanelSendsWhatItHas() throws Exception {
        login("79167654321");
        assertEquals("Открыто", openDoor());
        assertEquals("lock opened for 79167654321: panel 21 device 7", server.log.get(server.log.size() - 1));

        login("79160000001");
        assertEquals("Открыто", openDoor());
        assertEquals("lock opened for 79160000001: the house's door", server.log.get(server.log.size() - 1));

        login("79161234567");
        // Replaces the stored panels with a single entry, so no chooser appears and that panel is
        // sent directly.
        sp.edit().putString("panels", "[{\"panel_id\":12,\"display_name\":\"Калитка\"}]").commit();
        assertEquals("Открыто", openDoor());
        assertEquals("lock opened for 79161234567: panel 12", server.log.get(server.log.size() - 1));

        // The panel and device that opened the door for the other number are refused for this one,
        // and the error toast shows.
        sp.edit().putString("panels", "[{\"panel_id\":21,\"device_id\":7}]").commit();
        assertEquals("Ошибка открытия", openDoor());
    }

    @Test
    public void thePushTokenIsMarkedUploadedOnlyWhenTheServerTakesIt() throws Exception {
        login("79161234567");
        // A stored token not yet marked uploaded makes the next home launch send it.
        sp.edit().putString("fcm_token", "push-1").putBoolean("fcm_token_uploaded", false).commit();
        StartApp.launch();
        StartApp.waitUntil(() -> sp.getBoolean("fcm_token_uploaded", false));
        assertEquals("push token of 79161234567: push-1", server.log.get(server.log.size() - 1));

        mock(reply(500, ""));
        sp.edit().putBoolean("fcm_token_uploaded", false).commit();
        StartApp.launch();
        // Blocks until the upload request arrives; the sleep and idle then let its 500 reply be
        // handled before the flag is checked.
        mock.takeRequest();
        Thread.sleep(300);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertFalse(sp.getBoolean("fcm_token_uploaded", false));
    }

    @Test
    public void thePermissionPromptIsAskedOnce() throws Exception {
        login("79161234567");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        // Index 1 of the request is the microphone permission.
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[1]);
        controller.pause().stop().restart().start().resume();
        // The same request object after a full stop and restart means no second prompt was made.
        assertSame(asked, shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void requestsWithoutTheStoredTokenAreRefused() throws Exception {
        // Before login no token is stored and the service answers 401.
        assertEquals(401, ServiceUtils.getClientService().getInfo().execute().code());
        login("79161234567");
        assertTrue(ServiceUtils.getClientService().getInfo().execute().isSuccessful());
    }
}
