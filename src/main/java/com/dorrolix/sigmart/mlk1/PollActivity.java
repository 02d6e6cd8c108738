/*
 * Shows one poll, whose id arrives in the launching intent's "id" extra, and lets the user submit
 * a choice. onCreate wires the views and the vote button, then load() fetches the poll with
 * ClientService.getVote, fills the text views and builds one CheckBox (multi-choice) or
 * RadioButton per line of the choices string, pre-checking the options whose bit is set in the
 * stored choice mask. The vote button reads those generated views back by child index, so a view's
 * index in its group is its bit position; it posts the mask and closes the screen on success.
 * UIStateHelper switches between progress, content, empty and error views, and retryLoad re-runs
 * load().
 */
package com.dorrolix.sigmart.mlk1;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PollActivity extends AppCompatActivity implements LoadErrorFragment.OnRetryLoadListener {

    private final static String TAG = "PollActivity";

    /**
     * Poll id from the intent extras; stays null when the extra is missing, and in that case
     * load() is never called.
     */
    private Long voteId;
    /**
     * Loaded poll; null until getVote returns a body and set back to null on any load failure, and
     * the vote button does nothing while it is null.
     */
    private PollModel vote;

    /**
     * Holds the generated RadioButtons for single-choice polls, while checkGroup holds the
     * CheckBoxes for multi-choice ones; in both, child index i is option i.
     */
    private RadioGroup radioGroup;
    private LinearLayout checkGroup;
    private Button voteButton;
    private TextView from;
    private TextView subject;
    private TextView datetime;
    private TextView text;

    private ClientService clientService;
    private UIStateHelper ui;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote);

        // The up arrow is handled in onOptionsItemSelected, which just finishes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        clientService = ServiceUtils.getClientService();

        radioGroup = findViewById(R.id.vote_radiogroup);
        checkGroup = findViewById(R.id.vote_checkgroup);
        from = findViewById(R.id.vote_from_text_view);
        subject = findViewById(R.id.vote_subject_text_view);
        text = findViewById(R.id.vote_text_text_view);
        datetime = findViewById(R.id.vote_datetime_text_view);
        voteButton = findViewById(R.id.vote_button);
        voteButton.setTypeface(Typeface.createFromAsset(getAssets(), "fontawesome.ttf"));
        voteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(vote != null) {
                    try {
                        // Disabled until the request answers so repeated taps can't send the vote
                        // twice; every path below, including the catch, enables it again.
                        voteButton.setEnabled(false);
                        // each selected option sets its bit in the choice mask
                        Integer choice = 0;
                        // Example: with CheckBoxes 0 and 2 checked the mask is 1 | 4 = 5; in
                        // single-choice mode the second radio gives 2; nothing checked sends 0.
                        // The mask is an int, so it covers at most 32 options, as Java takes the
                        // shift count modulo 32.
                        if( vote.multi_choice ) {
                            for(int i = 0; i < checkGroup.getChildCount(); i++) {
                                CheckBox c = (CheckBox)checkGroup.getChildAt(i);
                                if( c.isChecked() ) {
                                    choice |= ( 1 << i );
                                }
                            }
                        }
                        else {
                            for(int i = 0; i < radioGroup.getChildCount(); i++) {
                                RadioButton r = (RadioButton)radioGroup.getChildAt(i);
                                if( r.isChecked() ) {
                                    choice |= ( 1 << i );
                                }
                            }
                        }

                        Call<Void> call = clientService.vote(voteId, choice);
                        call.enqueue(new Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                // The answer can arrive after the user has left the screen, so
                                // views are touched only while the activity is alive.
                                if( isFinishing() || isDestroyed() ) {
                                    Log.i(TAG, "Activity gone");
                                    return;
                                }

                                voteButton.setEnabled(true);
                                if(response.isSuccessful()) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.vote_choice_accepted),Toast.LENGTH_LONG).show();
                                    // Back on PollListActivity, its onResume reloads the list, so
                                    // the list reflects the new vote.
                                    finish();
                                }
                                else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.vote_error),Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                if( isFinishing() || isDestroyed() ) {
                                    return;
                                }
                                voteButton.setEnabled(true);
                                Toast.makeText(getApplicationContext(), getString(R.string.vote_error),Toast.LENGTH_LONG).show();
                                t.printStackTrace();
                            }
                        });
                    }
                    catch(Exception e) {
                        voteButton.setEnabled(true);
                        Toast.makeText(getApplicationContext(), getString(R.string.vote_error),Toast.LENGTH_LONG).show();
                    }
                }
            }
        });


        // Must exist before load(), whose first step shows the progress view through it.
        ui = new UIStateHelper(this, R.id.vote_content_frame, R.id.vote_state_frame);

        // Without an "id" extra the empty view is shown and no request is made; getLong's
        // primitive result is boxed into voteId.
        Bundle b = getIntent().getExtras();
        if(b != null && b.containsKey("id")) {
            voteId = b.getLong("id");
            load();
        }
        else {
            ui.setEmptyView();
        }
    }

    /**
     * Only the up arrow is handled here; it closes the screen instead of navigating to a parent.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so returning true adds no items to the action bar.
        return true;
    }

    /**
     * Called through LoadErrorFragment's retry listener; simply repeats the whole load.
     */
    @Override
    public void retryLoad() {
        Log.i(TAG, "RETRY");
        load();
    }


    /**
     * Shows the progress view, fetches the poll and builds the option views; the UI ends in the
     * content view on success and the error view otherwise.
     */
    private void load() {
        ui.setProgressView();

        Call<PollModel> call = clientService.getVote(voteId);

        call.enqueue(new Callback<PollModel>() {
            @Override
            public void onResponse(Call<PollModel> call, Response<PollModel> response) {
                Log.d(TAG, "getVote() responded");
                if(response.isSuccessful()) {
                    vote = response.body();
                    if(vote != null) {

                        from.setText(vote.from);
                        subject.setText(vote.subject);
                        datetime.setText(Utility.reformatDateTimeForDisplay(vote.created_at));
                        text.setText(vote.text);
                        // A closed poll hides the vote button and disables every option below, so
                        // it can only be viewed.
                        voteButton.setVisibility(vote.active ? View.VISIBLE : View.GONE);

                        // Splits on LF or CRLF: "Yes\r\nNo\nMaybe" gives three options; trailing
                        // line breaks add none, and an empty string still yields one empty option.
                        String[] choices = vote.choices.split("\\r?\\n");
                        RadioButton r;
                        CheckBox c;
                        RadioGroup.LayoutParams rparams;
                        LinearLayout.LayoutParams lparams;
                        for(int i = 0; i < choices.length; ++i) {
                            if( vote.multi_choice ) {
                                c = new CheckBox(PollActivity.this);
                                lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                // The first option gets a 15 top margin from Utility.getPixelValue
                                // and later ones 5.
                                lparams.setMarginStart(Utility.getPixelValue(PollActivity.this, 23));
                                c.setText(choices[i]);
                                c.setEnabled(vote.active);
                                // Example: a stored choice of 5 (binary 101) checks options 0 and
                                // 2.
                                c.setChecked( ((vote.choice & (1 << i)) > 0) );
                                if( i > 0 )
                                    lparams.topMargin = Utility.getPixelValue(PollActivity.this, 5);
                                else
                                    lparams.topMargin = Utility.getPixelValue(PollActivity.this, 15);
                                checkGroup.addView(c, i, lparams);
                            }
                            else {
                                r = new RadioButton(PollActivity.this);
                                rparams = new RadioGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    RadioGroup.LayoutParams.WRAP_CONTENT);
                                rparams.setMarginStart(Utility.getPixelValue(PollActivity.this, 23));
                                r.setText(choices[i]);
                                r.setEnabled(vote.active);
                                if( i > 0 )
                                    rparams.topMargin = Utility.getPixelValue(PollActivity.this, 5);
                                else
                                    rparams.topMargin = Utility.getPixelValue(PollActivity.this, 15);
                                // Adding at index i keeps child order equal to option order, which
                                // the vote button's bit mask depends on.
                                radioGroup.addView(r, i, rparams);
                                // RadioGroup gives an added button a generated id when it has
                                // none, so getId() is usable here; if several bits are set, the
                                // last matching option stays checked because the group is
                                // exclusive.
                                if( (vote.choice & (1 << i)) > 0 )
                                    radioGroup.check(radioGroup.getChildAt(i).getId());
                            }
                        }
                        // The content view is shown only after every option view is built.
                        ui.setContentView();
                    }
                    else {
                        // A successful response with no body is treated as a load error.
                        ui.setErrorView();
                    }

                }
                else {
                    // Clearing vote keeps the vote button inert after a failed load.
                    vote = null;
                    ui.setErrorView();
                }

            }

            @Override
            public void onFailure(Call<PollModel> call, Throwable t) {
                vote = null;
                ui.setErrorView();
                t.printStackTrace();
            }
        });

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
