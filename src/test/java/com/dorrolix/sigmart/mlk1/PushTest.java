/*
 * Tests push handling and the home menu. Pushes are handed straight to FirebaseMsgService as
 * RemoteMessage data maps, and the test reads what NotificationManager then holds. Content pushes
 * post notification 1 on channel "app", which opens the item's screen. "intercom.calling" pushes
 * post a full-screen notification under SysConfig.INCOMING_CALL_NOTIFICATION_ID that goes away on
 * timeout or on "intercom.call_ended". Token refresh is followed from FirebaseIdService to home's
 * upload, and the menu tests cover settings, the update check and exit.
 */
package com.dorrolix.sigmart.mlk1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import host.StartApp;

public class PushTest extends AppTestBase {

    /**
     * Set up after login in logIn() and used by every notification check.
     */
    private NotificationManager notifications;

    @Before
    public void logIn() throws Exception {
        login("79161234567");
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Hands a push to the service as the push service would, and lets any client service reply arrive. */
    private void push(Map<String, String> data) throws Exception {
        Robolectric.setupService(FirebaseMsgService.class).onMessageReceived(new RemoteMessage("push", data));
        // A fixed wait rather than a condition, since some pushes are expected to post nothing at
        // all.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent opens(Notification notification, boolean fullScreen) {
        // The intent wrapped by the full-screen or the tap PendingIntent.
        return shadowOf(fullScreen ? notification.fullScreenIntent : notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aRefreshedTokenIsStoredAndThenUploadedByHome() {
        Robolectric.setupService(FirebaseIdService.class).onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The refreshed token is stored with its uploaded flag false, so home's next launch sends
        // it.
        assertEquals(token, sp.getString("fcm_token", null));
        assertFalse(sp.getBoolean("fcm_token_uploaded", true));
        StartApp.launch();
        StartApp.waitUntil(() -> sp.getBoolean("fcm_token_uploaded", false));
        assertEquals("push token of 79161234567: " + token, server.log.get(server.log.size() - 1));
    }

    @Test
    public void contentPushesNotifyOnTheAppChannelAndOpenTheirItem() throws Exception {
        Object[][] kinds = {{"inform.new", InformActivity.class}, {"msg.new", MessageActivity.class}, {"poll.new", PollActivity.class}};
        for (Object[] kind : kinds) {
            // Every kind is pushed with id "2" and posted under notification id 1, so each pass
            // replaces the previous one and getNotification(1) reads the latest.
            push(Map.of("msg_type", (String) kind[0], "id", "2"));
            Notification posted = shadowOf(notifications).getNotification(1);
            assertEquals("app", posted.getChannelId());
            Intent intent = opens(posted, false);
            assertEquals(((Class<?>) kind[1]).getName(), intent.getComponent().getClassName());
            // The string id from the push arrives on the intent as a long extra.
            assertEquals(2L, intent.getExtras().getLong("id"));
        }
        assertNotNull(notifications.getNotificationChannel("app"));

        notifications.cancelAll();
        // Without msg_type nothing is posted.
        push(Map.of("id", "2"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aCallingPushRaisesTheCallScreenUntilTheTimeoutOrTheCallEnds() throws Exception {
        push(Map.of("msg_type", "intercom.calling", "call_id", "101", "video_uri", "rtsp://panel/1"));
        Intent call = opens(shadowOf(notifications).getNotification(SysConfig.INCOMING_CALL_NOTIFICATION_ID), true);
        assertEquals(IncomingCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("rtsp://panel/1", call.getStringExtra("video_uri"));
        // The string call_id from the push becomes an int extra.
        assertEquals(101, call.getIntExtra("call_id", 0));
        // Running the main looper past the timeout removes the call notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SysConfig.INCOMING_CALL_NOTIFICATION_TIMEOUT_MS));
        assertNull(shadowOf(notifications).getNotification(SysConfig.INCOMING_CALL_NOTIFICATION_ID));

        // Without video_uri the call is still shown.
        push(Map.of("msg_type", "intercom.calling", "call_id", "101"));
        assertNotNull(shadowOf(notifications).getNotification(SysConfig.INCOMING_CALL_NOTIFICATION_ID));
        // call_ended for the same call id removes the call notification.
        push(Map.of("msg_type", "intercom.call_ended", "call_id", "101"));
        assertNull(shadowOf(notifications).getNotification(SysConfig.INCOMING_CALL_NOTIFICATION_ID));
    }

    @Test
    public void aCallThatIsNotCallingOrCannotBeAskedShowsNothing() throws Exception {
        // These four pushes post nothing: call ids 100 and 404, no call id, and 101 while the
        // server answers 500, even though 101 is shown when the server answers normally.
        push(Map.of("msg_type", "intercom.calling", "call_id", "100"));
        push(Map.of("msg_type", "intercom.calling"));
        push(Map.of("msg_type", "intercom.calling", "call_id", "404"));
        mock(reply(500, ""));
        push(Map.of("msg_type", "intercom.calling", "call_id", "101"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void theCallScreenPlaysTheVideoOpensTheDoorAndDismisses() {
        Activity call = StartApp.follow(new Intent(RuntimeEnvironment.getApplication(), IncomingCallActivity.class)
                .putExtra("video_uri", "rtsp://panel/1").putExtra("call_id", 101));
        // The call's video URI is handed straight to the VideoView.
        assertEquals("rtsp://panel/1", shadowOf((VideoView) call.findViewById(R.id.incoming_call_video)).getVideoURIString());
        call.findViewById(R.id.incoming_call_open_button).performClick();
        StartApp.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Открыто", ShadowToast.getTextOfLatestToast());
        // Panel 11 is sent, the first panel stored for this number.
        assertEquals("lock opened for 79161234567: panel 11", server.log.get(server.log.size() - 1));
        call.findViewById(R.id.incoming_call_dismiss_button).performClick();
        assertTrue(call.isFinishing());
    }

    @Test
    public void settingsFromTheHomeMenuKeepTheirValues() {
        Activity home = StartApp.launch();
        shadowOf(home).clickMenuItem(R.id.main_option_menu_settings);
        Activity settings = StartApp.follow(shadowOf(home).getNextStartedActivity());
        // The settings are a PreferenceFragment placed in android.R.id.content.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreference sound = (SwitchPreference) fragment.findPreference("notification_sound");
        assertTrue(sound.isChecked());
        sound.setChecked(false);
        // Unchecking the switch writes false to the shared preferences at once.
        assertFalse(sp.getBoolean("notification_sound", true));
        assertNotNull(fragment.findPreference("show_notifications"));
        assertNotNull(fragment.findPreference("ringtone"));
    }

    @Test
    public void checkUpdatesOpensTheStoreOrElseTheWebPage() {
        Activity home = StartApp.launch();
        shadowOf(home).clickMenuItem(R.id.main_option_menu_check_updates);
        // By default Robolectric starts any intent, so the store's market link is used first.
        assertEquals("market://details?id=com.dorrolix.sigmart.mlk1", shadowOf(home).getNextStartedActivity().getDataString());

        String web = "https://play.google.com/store/apps/details?id=com.dorrolix.sigmart.mlk1";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web page gets an activity, and checkActivities(true) makes unresolved intents
        // fail, so the market link fails and the menu falls back to the web URL.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(home).clickMenuItem(R.id.main_option_menu_check_updates);
        assertEquals(web, shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void exitAsksThenClearsTheUserAndOpensLogin() {
        sp.edit().putString("fcm_token", "push-1").putBoolean("fcm_token_uploaded", true).commit();
        Activity home = StartApp.launch();
        shadowOf(home).clickMenuItem(R.id.main_option_menu_exit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling leaves the user logged in.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sp.contains("auth_token"));

        shadowOf(home).clickMenuItem(R.id.main_option_menu_exit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming removes the auth token and the panels.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sp.contains("auth_token"));
        assertFalse(sp.contains("panels"));
        // The push token is kept but marked not uploaded, so the next home launch sends it again.
        assertEquals("push-1", sp.getString("fcm_token", null));
        assertFalse(sp.getBoolean("fcm_token_uploaded", true));
        // Login is started from the application after exit.
        assertTrue(StartApp.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) instanceof LoginActivity);
    }
}
