/*
 * Shows the licence text from the client service as markdown and records whether the user accepts
 * it. onCreate wires the views and calls load(), which shows the progress view and sends the
 * request. A successful body is rendered into the MarkdownView, and its onPageFinished callback
 * then switches to the content frame. Any failure shows the error view, whose retry button calls
 * load() again. Accepting stores license_accepted in the default shared preferences, starts
 * MainActivity and finishes this screen.
 */
package com.dorrolix.sigmart.mlk1;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import us.feras.mdv.MarkdownView;

public class LicenseActivity extends AppCompatActivity implements LoadErrorFragment.OnRetryLoadListener {

	private static final String TAG = "LicenseActivity";

	private UIStateHelper ui;
	private ClientService clientService;
	private Call<String> call;
	private MarkdownView markdownView;
	private Button acceptButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license);

		clientService = ServiceUtils.getClientService();

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		markdownView = findViewById(R.id.license_markdown_view);
		markdownView.setWebViewClient (new WebViewClient () {
			@Override
			public void onPageFinished(WebView webView, String url) {
				// The content frame is shown only after the page has rendered, not when the
				// response arrives, so an unrendered WebView is never shown.
				markdownView.setBackgroundColor(Color.TRANSPARENT);
				ui.setContentView();
			}
		});

		acceptButton = findViewById(R.id.license_accept_button);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				SharedPreferences.Editor ed = sp.edit();
				ed.putBoolean("license_accepted", true);
				try {
					// commit() writes synchronously, so the flag is stored before MainActivity
					// starts.
					ed.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}

				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(intent);
				// Finishing removes the licence screen, so Back from MainActivity does not return
				// to it.
				finish();

			}
		});

		// Must be created before load(), which calls ui.setProgressView() right away.
		ui = new UIStateHelper(this, R.id.license_content_frame, R.id.license_state_frame);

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
		if (call != null) {
			// Stops a pending licence request when the screen is no longer visible.
			call.cancel();
		}
	}

	/**
	 * Fetches the licence text and shows it as markdown. onPageFinished swaps in the content.
	 */
	private void load() {

		ui.setProgressView();

		call = clientService.getLicense();
		call.enqueue(new Callback<String>() {
			@Override
			public void onResponse(Call<String> call, Response<String> response) {
				if (isFinishing() || isDestroyed()) {
					return;
				}
				// A null body counts as an error, just like a non-2xx status.
				if (response.isSuccessful() && response.body() != null) {
					markdownView.loadMarkdown(response.body());
				} else {
					ui.setErrorView();
				}
			}

			@Override
			public void onFailure(Call<String> call, Throwable t) {
				if (isFinishing() || isDestroyed()) {
					return;
				}
				ui.setErrorView();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the screen has no menu items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

}
