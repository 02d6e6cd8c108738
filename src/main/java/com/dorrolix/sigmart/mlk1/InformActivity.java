/*
 * Shows one inform, whose id arrives as a long extra. It is fetched through
 * ClientService.getInform, and UIStateHelper switches between the progress, content, error and
 * empty views. The load request passes false and fills the text fields. Pressing play sends a
 * second request with true, writes the returned Base64 audio to a file in the cache directory and
 * plays it through the single MediaPlayer. The play button stays disabled until playback completes
 * or fails, and it is re-enabled with a player reset whenever the activity pauses or stops.
 */
package com.dorrolix.sigmart.mlk1;

import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InformActivity extends AppCompatActivity implements LoadErrorFragment.OnRetryLoadListener {
	private static final String TAG="InformActivity";
	/**
	 * Holds the last response body. Both load and each play press replace it, and a failed load
	 * sets it to null.
	 */
	private InformModel inform;
	/**
	 * Set from the id extra. Without that extra, load is never called.
	 */
	private Long informId;
	private TextView from;
	private TextView subject;
	private TextView datetime;
	private TextView text;
	private MediaPlayer player;
	private Button playButton;

	private ClientService clientService;
	/**
	 * Holds only the load request so onStop can cancel it. The play request lives inside its click
	 * listener and is not kept here.
	 */
	private Call<InformModel> call;

	private UIStateHelper ui;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inform);

		ActionBar actionBar = getSupportActionBar();
		Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
		clientService = ServiceUtils.getClientService();

		from = findViewById(R.id.inform_from_text_view);
		subject = findViewById(R.id.inform_subject_text_view);
		text = findViewById(R.id.inform_text_view);
		datetime = findViewById(R.id.inform_datetime_text_view);

		playButton = findViewById(R.id.inform_play);

		player = new MediaPlayer();

		// Resetting on completion returns the player to the idle state, which setDataSource
		// requires on the next play press.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.reset();
				playButton.setEnabled(true);
			}
		});
		// Preparation runs asynchronously through prepareAsync below, so playback starts here once
		// it finishes.
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});

		Typeface iconFont = Typeface.createFromAsset(this.getAssets(), "fontawesome.ttf");
		playButton.setTypeface(iconFont);

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Play");
				// The button stays disabled until playback completes or fetching, saving or starting
				// the audio fails, so the player cannot be fed a second source while busy.
				playButton.setEnabled(false);
				Call<InformModel> call = clientService.getInform(informId, true);

				call.enqueue(new Callback<InformModel>() {
					@Override
					public void onResponse(Call<InformModel> call, Response<InformModel> response) {
						Log.d(TAG, "getInform() responded");
						// The response may arrive after the activity has been destroyed, when the
						// player is already released and null, so nothing further is done.
						if (isDestroyed() || isFinishing()) {
							Log.i(TAG, "Activity gone");
							return;
						}

						if (response.isSuccessful()) {
							inform = response.body();
							if (inform != null) {
								File cacheDir = getCacheDir();
								// The server supplies file_name, and it is joined to the cache
								// directory. isInsideDir rejects a name such as ../x that resolves
								// outside that directory.
								File file = new File(cacheDir, inform.file_name);
								Log.d(TAG, "File path: " + file.getAbsolutePath());
								try {
									if (!isInsideDir(cacheDir, file)) {
										throw new IOException("File name outside cache dir: " + inform.file_name);
									}
									file.deleteOnExit();
									// FileOutputStream truncates an existing file, so replaying
									// the same inform overwrites one cache file.
									FileOutputStream stream = new FileOutputStream(file);
									try {
										stream.write(Base64.decode(inform.audio, Base64.DEFAULT));
									}
									finally {
										stream.close();
									}
									Log.d(TAG, "File saved");

									try {
										// setDataSource works only in the idle state. The
										// completion listener, onPause, onStop and the catch
										// blocks below all reset the player so it is idle for the
										// next attempt.
										player.setDataSource(file.getAbsolutePath());
										player.prepareAsync();
									}
									catch (IllegalArgumentException e) {
										e.printStackTrace();
										player.reset();
										playButton.setEnabled(true);
										Toast.makeText(getApplicationContext(), getString(R.string.inform_audio_download_error), Toast.LENGTH_LONG).show();
									}
									catch (Exception e) {
										System.out.println("Exception of type : " + e.toString());
										e.printStackTrace();
										player.reset();
										playButton.setEnabled(true);
										Toast.makeText(getApplicationContext(), getString(R.string.inform_audio_download_error), Toast.LENGTH_LONG).show();
									}
								}
								catch (IOException e) {
									e.printStackTrace();
									playButton.setEnabled(true);
									Toast.makeText(getApplicationContext(), getString(R.string.inform_audio_download_error), Toast.LENGTH_LONG).show();
								}
							}
							else {
								playButton.setEnabled(true);
								Toast.makeText(getApplicationContext(), getString(R.string.inform_audio_download_error), Toast.LENGTH_LONG).show();
							}
						} else {
							playButton.setEnabled(true);
							Toast.makeText(getApplicationContext(), getString(R.string.inform_audio_download_error), Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onFailure(Call<InformModel> call, Throwable t) {
						t.printStackTrace();
						if (isDestroyed() || isFinishing()) {
							return;
						}
						playButton.setEnabled(true);
						Toast.makeText(getApplicationContext(), getString(R.string.inform_audio_download_error), Toast.LENGTH_LONG).show();
					}
				});


			}
		});

		ui = new UIStateHelper(this, R.id.inform_content_frame, R.id.inform_state_frame);


		Bundle b = getIntent().getExtras();
		// Without an id extra no request is made, and the empty view is shown instead.
		if (b != null && b.containsKey("id")) {
			informId = b.getLong("id");
			Log.d(TAG, "Using inform_id: " + informId);
			load();
		} else {
			ui.setEmptyView();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops any playback when the activity leaves the foreground and re-enables play for when
		// it returns.
		player.reset();
		playButton.setEnabled(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A cancelled Retrofit call reports through onFailure. An activity stopped mid-load, but
		// not finishing, therefore shows the error view when it returns.
		if (call != null) {
			call.cancel();
		}
		player.reset();
		playButton.setEnabled(true);
	}

	@Override
	protected void onDestroy() {
		// Frees the player's native resources. The callbacks check isDestroyed first so they never
		// touch the nulled player.
		player.release();
		player = null;
		super.onDestroy();
	}

	@Override
	public void retryLoad() {
		Log.i(TAG, "RETRY");
		load();
	}

	/**
	 * Both paths are made canonical so that .. segments and symbolic links are resolved before
	 * comparing. The appended separator stops a sibling such as cache2 from matching cache, given
	 * base /x/cache/. A name that resolves to the directory itself also fails the check.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	private void load() {
		ui.setProgressView();
		// Stored in the field so onStop can cancel it. A retry overwrites it with the new call.
		call = clientService.getInform(informId, false);
		call.enqueue(new Callback<InformModel>() {
			@Override
			public void onResponse(Call<InformModel> call, Response<InformModel> response) {
				Log.d(TAG, "getInform() responded");
				if (isFinishing() || isDestroyed()) {
					Log.i(TAG, "Activity gone");
					return;
				}

				if (response.isSuccessful()) {
					inform = response.body();
					if (inform != null) {
						// The play button is shown only for text_and_audio informs and is hidden
						// for every other content type.
						if (inform.content_type.equals("text_and_audio")) {
							playButton.setVisibility(View.VISIBLE);
						}
						else {
							playButton.setVisibility(View.GONE);
						}
						from.setText(inform.from);
						subject.setText(inform.subject);
						datetime.setText(Utility.reformatDateTimeToDateForDisplay(inform.created_at));
						text.setText(inform.text);
						ui.setContentView();
					}
					else {
						ui.setErrorView();
					}
				} else {
					inform = null;
					ui.setErrorView();
				}

			}

			@Override
			public void onFailure(Call<InformModel> call, Throwable t) {
				if (isFinishing() || isDestroyed()) {
					return;
				}
				inform = null;
				ui.setErrorView();
				t.printStackTrace();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow enabled in onCreate just finishes this activity, returning to whatever
			// started it.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
