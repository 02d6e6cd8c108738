/*
 * Drives the login screen from phone entry through code request and code check to the licence
 * screen and home. One button serves both steps. It asks for a code, and after a successful
 * request its text changes to the check-code caption and the code field appears. requestCode is
 * the shared first step, and failing cases script the server's results with mock(...), one reply
 * per request in order.
 */
package com.dorrolix.sigmart.mlk1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.sapereaude.maskedEditText.MaskedEditText;
import host.StartApp;

public class LoginTest extends AppTestBase {

    private MaskedEditText phone(Activity a) {
        return a.findViewById(R.id.login_phone_edit_text);
    }

    private MaskedEditText code(Activity a) {
        return a.findViewById(R.id.login_code_edit_text);
    }

    private Button button(Activity a) {
        return a.findViewById(R.id.login_get_code_button);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Types the phone, asks for the code and waits for the reply. */
    private void requestCode(Activity login, String number) {
        // Cleared so the toast read after each request is that request's own.
        ShadowToast.reset();
        phone(login).setText(number);
        button(login).performClick();
        // A re-enabled button ends the wait on failure, a visible code field on success.
        StartApp.waitUntil(() -> button(login).isEnabled() || code(login).getVisibility() == View.VISIBLE);
    }

    @Test
    public void newUserLogsInAcceptsTheLicenceAndReachesHome() {
        Activity login = StartApp.launch();
        // Nine digits are one short, so the button stays disabled.
        phone(login).setText("916123456");
        assertFalse(button(login).isEnabled());
        requestCode(login, "9161234567");
        // The mask formats the ten digits with the country prefix, brackets and dashes.
        assertEquals("+7(916)123-45-67", phone(login).getText().toString());
        assertEquals(string(R.string.login_sms_sent), toast());
        assertEquals(string(R.string.login_check_otp), button(login).getText().toString());

        // The first log entry is the SMS sent, and its last five characters are the code.
        String sms = server.log.get(0);
        code(login).setText(sms.substring(sms.length() - 5));
        button(login).performClick();
        StartApp.waitUntil(login::isFinishing);
        assertTrue(sp.getString("auth_token", "").startsWith("client-"));
        assertEquals("Иванова Анна Петровна", sp.getString("full_name", null));
        // The expected list is written with camelCase keys and converted, giving the stored keys
        // "panel_id", "display_name" and "device_id".
        assertEquals("[{\"panelId\":11,\"displayName\":\"Подъезд 1\",\"deviceId\":3},{\"panelId\":12,\"displayName\":\"Калитка\"}]"
                .replace("panelId", "panel_id").replace("displayName", "display_name").replace("deviceId", "device_id"),
                sp.getString("panels", null));

        // The licence screen is started from the application, not from the login screen.
        Activity licence = StartApp.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(licence instanceof LicenseActivity);
        WebView web = acceptLicence(licence);
        // The licence text reaches the WebView as HTML with its emphasis kept.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<strong>только для жильцов</strong>"));
        assertTrue(sp.getBoolean("license_accepted", false));
        // Accepting the licence leads on to home.
        assertTrue(StartApp.follow(shadowOf(licence).getNextStartedActivity()) instanceof MainActivity);
    }

    @Test
    public void registerFailuresAreShownAndUnlockThePhone() throws Exception {
        // Replies in order: "nophone" shows a dialog, "busy" a login_error toast and a 500 an
        // otp_request_error toast.
        mock(reply(200, "{\"result\":\"nophone\"}"), reply(200, "{\"result\":\"busy\"}"), reply(500, ""));
        Activity login = StartApp.launch();
        requestCode(login, "9169999999");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // After each failure the phone field is enabled again so the number can be changed.
        assertTrue(phone(login).isEnabled());
        requestCode(login, "9161234567");
        assertEquals(string(R.string.login_error), toast());
        requestCode(login, "9161234567");
        assertEquals(string(R.string.otp_request_error), toast());
        assertTrue(phone(login).isEnabled());

        // With the server shut down the request fails on the network and login_net_error is shown.
        mock.shutdown();
        requestCode(login, "9161234567");
        assertEquals(string(R.string.login_net_error), toast());
        assertTrue(phone(login).isEnabled());
    }

    @Test
    public void confirmFailuresUnlockTheCode() throws Exception {
        // Replies in order: the code is sent, the first check gets "otperr" and the second gets
        // "noreq".
        mock(reply(200, "{\"result\":\"success\"}"), reply(200, "{\"result\":\"otperr\"}"),
                reply(200, "{\"result\":\"noreq\"}"));
        Activity login = StartApp.launch();
        requestCode(login, "9161234567");
        code(login).setText("12345");
        button(login).performClick();
        StartApp.waitUntil(() -> button(login).isEnabled());
        assertEquals(string(R.string.login_otp_incorrect), toast());
        assertTrue(code(login).isEnabled());

        // The same code is sent again, now answered with "noreq", and the screen stays open.
        button(login).performClick();
        StartApp.waitUntil(() -> button(login).isEnabled());
        assertEquals(string(R.string.login_no_request), toast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void aRecreatedLoginScreenKeepsPhoneCodeAndMode() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        requestCode(controller.get(), "9161234567");
        // Three of the five code digits; the mask shows the missing ones as "_", as in "123__"
        // below.
        code(controller.get()).setText("123");
        // After recreation the phone stays formatted and locked, the partial code and check mode
        // are kept, and the button stays disabled.
        Activity again = controller.recreate().get();
        assertEquals("+7(916)123-45-67", phone(again).getText().toString());
        assertFalse(phone(again).isEnabled());
        assertEquals("123__", code(again).getText().toString());
        assertEquals(View.VISIBLE, code(again).getVisibility());
        assertEquals(string(R.string.login_check_otp), button(again).getText().toString());
        assertFalse(button(again).isEnabled());
    }

    @Test
    public void aLicenceThatFailsToLoadIsLoadedAgainByRetry() throws Exception {
        mock(reply(500, ""), reply(200, "# Licence"));
        // With a stored token, launch opens the licence screen here.
        sp.edit().putString("auth_token", "client-x").commit();
        Activity licence = StartApp.launch();
        StartApp.waitUntil(() -> licence.findViewById(R.id.load_error_retry_button) != null);
        licence.findViewById(R.id.load_error_retry_button).performClick();
        acceptLicence(licence);
        // The first recorded request, the failed licence load, already carried the stored token as
        // a bearer header.
        assertEquals("Bearer client-x", mock.takeRequest().getHeader("Authorization"));
    }
}
