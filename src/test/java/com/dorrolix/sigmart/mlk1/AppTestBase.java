/*
 * Base class for Robolectric tests. Before each test it starts a ClientServiceStub and sets
 * "mlk1.base_url" to it; after each test it stops that server and any MockWebServer and clears the
 * property. The helpers log a phone in over the real ClientService API, store what login stores,
 * and accept the licence screen.
 */
package com.dorrolix.sigmart.mlk1;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import clientservice.ClientServiceStub;
import host.StartApp;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Every test runs the app against a fresh client service stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ClientServiceStub server;
    protected SharedPreferences sp;

    @Before
    public void startServer() throws Exception {
        server = new ClientServiceStub(ClientServiceStub.DATA, 0);
        // RetrofitClient reads this property each time getClient builds a Retrofit, so it must be
        // set before the app makes requests.
        System.setProperty("mlk1.base_url", server.baseUrl());
        // The same default preferences the app reads, including the auth_token that
        // RetrofitClient's interceptor sends.
        sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        if (mock != null) {
            mock.shutdown();
        }
        // Cleared so that a later test cannot reach a server that has been stopped.
        System.clearProperty("mlk1.base_url");
    }

    protected MockWebServer mock;

    /** Points the app at a MockWebServer answering with these replies, for the failure branches. */
    protected MockWebServer mock(MockResponse... replies) throws Exception {
        // Replaces the base URL, so later requests go to this server. Each queued reply answers
        // one request, in the order given.
        mock = new MockWebServer();
        for (MockResponse reply : replies) {
            mock.enqueue(reply);
        }
        mock.start();
        System.setProperty("mlk1.base_url", "http://127.0.0.1:" + mock.getPort() + "/");
        return mock;
    }

    protected static MockResponse reply(int code, String body) {
        return new MockResponse().setResponseCode(code).setBody(body);
    }

    /** Logs phone in at the stand-in as LoginActivity does, stores what it stores, then accepts the licence. */
    protected void login(String phone) throws Exception {
        ClientService api = ServiceUtils.getClientService();
        api.register(phone).execute();
        // The stub's last log entry is taken to carry the SMS, and its final five characters are
        // used as the code.
        String sms = server.log.get(server.log.size() - 1);
        // Runs synchronously on the test thread; a successful confirm carries the auth token in
        // result.
        String token = api.confirm(phone, sms.substring(sms.length() - 5)).execute().body().result;
        sp.edit().putString("auth_token", token).commit();
        InfoModel info = api.getInfo().execute().body();
        // panels is stored as JSON, in the form Gson gives the info's panel list.
        sp.edit().putString("full_name", info.fullName).putString("address", info.address)
                .putString("panels", new com.google.gson.Gson().toJson(info.panels)).commit();
        // The licence is accepted only once; the stored flag skips the screen on later logins.
        if (!sp.getBoolean("license_accepted", false)) {
            acceptLicence(Robolectric.buildActivity(LicenseActivity.class).setup().get());
        }
    }

    /** Waits for the licence text, lets its page finish as a WebView would, and accepts it. */
    protected WebView acceptLicence(Activity licence) {
        WebView web = licence.findViewById(R.id.license_markdown_view);
        // The licence text reaches the WebView only after its request completes, so this waits for
        // loadDataWithBaseURL.
        StartApp.waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // Robolectric's WebView never finishes a page on its own, so the client's onPageFinished
        // is called by hand. The content frame is expected to be visible afterwards.
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        assertEquals(View.VISIBLE, licence.findViewById(R.id.license_content_frame).getVisibility());
        licence.findViewById(R.id.license_accept_button).performClick();
        return web;
    }
}
