/*
 * Checks the content screens reached from home: management-company messages, call history, informs
 * with audio and polls. Each test runs logged in and opens a screen either through its home-menu
 * item or directly with an "id" extra. It waits for the background load with StartApp.waitUntil,
 * then reads list rows by having the adapter build their views. Tests that need failures script
 * the server's answers with mock(...), one reply per request in the order the screens make them,
 * so adding or moving a request in a screen shifts every later reply.
 */
package com.dorrolix.sigmart.mlk1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import host.StartApp;

public class ContentTest extends AppTestBase {

    @Before
    public void logIn() throws Exception {
        // Runs before every test, so each screen below is opened after login(...) with this
        // number.
        login("79161234567");
    }

    /** Opens the screen of a home item. */
    private Activity open(int caption) {
        Activity home = StartApp.launch();
        // Menu items are found by a tag equal to their caption's string resource id, so the
        // argument is a resource id, not a position.
        home.findViewById(R.id.main_menu_container).findViewWithTag(caption).performClick();
        // Under Robolectric the click only records the intent; the returned screen is the one
        // StartApp.follow starts from it.
        return StartApp.follow(shadowOf(home).getNextStartedActivity());
    }

    private Activity open(Class<? extends Activity> screen, long id) {
        // Skips the list and passes the item id as a long "id" extra, the same extra the lists put
        // in, as the single-choice poll test checks.
        return StartApp.follow(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("id", id));
    }

    private static ListView loaded(Activity activity, int list) {
        ListView lv = activity.findViewById(list);
        // A non-null adapter is taken as the sign that the load has finished.
        StartApp.waitUntil(() -> lv.getAdapter() != null);
        return lv;
    }

    private static TextView cell(ListView lv, int row, int id) {
        // Passing no convertView builds a fresh row, so the result does not depend on which rows
        // happen to be on screen.
        return lv.getAdapter().getView(row, null, lv).findViewById(id);
    }

    /** The header of a row drawn into the view that showed row 0, as a scrolled list reuses it. */
    private static TextView recycledHeader(ListView lv, int row) {
        View reused = lv.getAdapter().getView(0, null, lv);
        // Callers assert that a read row drawn here is not bold, which catches a bold style left
        // behind by the unread row 0.
        return lv.getAdapter().getView(row, reused, lv).findViewById(R.id.list_item_1i3l_header);
    }

    private static boolean bold(TextView view) {
        // A null typeface counts as plain, and the BOLD bit is masked, so BOLD_ITALIC also counts
        // as bold.
        return view.getTypeface() != null && (view.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    private static void waitForContent(Activity activity, int contentFrame) {
        // The frame turning VISIBLE is taken as the point where the loaded item is on screen.
        StartApp.waitUntil(() -> activity.findViewById(contentFrame).getVisibility() == View.VISIBLE);
    }

    @Test
    public void messagesListNewOnesInBoldAndOpeningOneMarksItRead() {
        ActivityController<MessageListActivity> list = Robolectric.buildActivity(MessageListActivity.class).setup();
        ListView lv = loaded(list.get(), R.id.mgmt_company_msg_list);
        TextView header = cell(lv, 0, R.id.list_item_1i3l_header);
        // An unread row's header is bold and ends in a tab; the last assertion shows the same
        // header without the tab once the message has been read.
        assertEquals("Отключение воды\t", header.getText().toString());
        assertTrue(bold(header));
        assertFalse(bold(cell(lv, 1, R.id.list_item_1i3l_header)));
        // Row 1 is read, so it must be plain both when drawn fresh and when drawn into row 0's
        // view.
        assertFalse(bold(recycledHeader(lv, 1)));
        // In the list the body's lines are joined with no separator, while the opened message
        // below keeps its CRLF.
        assertEquals("15 декабря с 10:00 до 14:00не будет горячей воды.\t", cell(lv, 0, R.id.list_item_1i3l_text).getText().toString());
        assertEquals("10 ДЕКАБРЯ 2026", cell(lv, 0, R.id.list_item_1i3l_footer).getText().toString());

        shadowOf(lv).performItemClick(0);
        Activity message = StartApp.follow(shadowOf(list.get()).getNextStartedActivity());
        waitForContent(message, R.id.message_content_frame);
        // The screen text lists sender, subject, time and body, one per line.
        assertTrue(StartApp.screenText(message).contains(
                "Управляющая компания\nОтключение воды\n10.12.2026 09:15\n15 декабря с 10:00 до 14:00\r\nне будет горячей воды.\n"));

        // Clearing the adapter makes loaded(...) wait for the list that the resume fetches,
        // instead of returning the old one at once.
        lv.setAdapter(null);
        list.pause().resume();
        loaded(list.get(), R.id.mgmt_company_msg_list);
        // Opening the message marked it read, so the reloaded header has lost its tab.
        assertEquals("Отключение воды", cell(lv, 0, R.id.list_item_1i3l_header).getText().toString());
    }

    @Test
    public void listsShowTheEmptyTextAndTheErrorViewWhoseRetryReloads() throws Exception {
        // Six replies in request order: the first messages load (empty), the reload on resume
        // (500), its retry (empty), the first call-history load (500), its retry (empty), and the
        // polls load (empty).
        mock(reply(200, "[]"), reply(500, ""), reply(200, "[]"), reply(500, ""), reply(200, "[]"), reply(200, "[]"));
        ActivityController<MessageListActivity> messages = Robolectric.buildActivity(MessageListActivity.class).setup();
        StartApp.waitUntil(() -> StartApp.screenText(messages.get()).contains("Пока новостей нет"));
        // With nothing to show, the list frame stays GONE and only the empty text is drawn.
        assertEquals(View.GONE, messages.get().findViewById(R.id.msg_list_content_frame).getVisibility());
        messages.pause().resume();
        StartApp.waitUntil(() -> messages.get().findViewById(R.id.load_error_retry_button) != null);
        messages.get().findViewById(R.id.load_error_retry_button).performClick();
        StartApp.waitUntil(() -> StartApp.screenText(messages.get()).contains("Пока новостей нет"));

        Activity history = Robolectric.buildActivity(CallHistoryActivity.class).setup().get();
        StartApp.waitUntil(() -> history.findViewById(R.id.load_error_retry_button) != null);
        history.findViewById(R.id.load_error_retry_button).performClick();
        StartApp.waitUntil(() -> StartApp.screenText(history).contains("Звонков пока не было"));

        Activity polls = Robolectric.buildActivity(PollListActivity.class).setup().get();
        StartApp.waitUntil(() -> StartApp.screenText(polls).contains("Здесь пока ничего нет"));
    }

    @Test
    public void callHistoryListsWhereEachCallCameFromAndWhatBecameOfIt() {
        Activity history = open(R.string.mm_call_history_caption);
        ListView lv = loaded(history, R.id.call_history_list);
        // The default server answers with three calls; row 1 shows the panel the call came from
        // and what became of it.
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("Калитка", cell(lv, 1, R.id.list_item_1i3l_header).getText().toString());
        assertEquals("Дверь открыта", cell(lv, 1, R.id.list_item_1i3l_text).getText().toString());
        StartApp.waitUntil(() -> StartApp.screenText(history).contains("Пропущен"));
    }

    @Test
    public void anInformWithAudioDownloadsSavesAndPlaysIt() throws Exception {
        // A one-slot array lets the lambda below hand back the player the app creates.
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        // Where the audio of inform 1 is expected to be saved, inside the cache directory.
        File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "inform-1.wav");
        // The shadow player only plays sources it has media info for; 400 is the clip's duration
        // in ms and 0 its preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(400, 0));

        Activity list = open(R.string.mm_inform_caption);
        // Row 1 of the inform list is read and must stay plain when drawn into row 0's view.
        assertFalse(bold(recycledHeader(loaded(list, R.id.erm_msg_list), 1)));
        shadowOf(loaded(list, R.id.erm_msg_list)).performItemClick(0);
        Activity inform = StartApp.follow(shadowOf(list).getNextStartedActivity());
        waitForContent(inform, R.id.inform_content_frame);
        View play = inform.findViewById(R.id.inform_play);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        // Playback does not start within the click, so the test waits on the captured player.
        StartApp.waitUntil(() -> player[0].isPlaying());
        // The play button stays disabled while the audio plays.
        assertFalse(play.isEnabled());
        // The file in the cache must match the reference audio byte for byte.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/jvm/clientservice/inform.wav")), Files.readAllBytes(saved.toPath()));

        // Inform 2 is text only, so its play button is hidden.
        Activity textOnly = open(InformActivity.class, 2);
        waitForContent(textOnly, R.id.inform_content_frame);
        assertEquals(View.GONE, textOnly.findViewById(R.id.inform_play).getVisibility());
    }

    @Test
    public void audioThatFailsOrLeadsOutsideTheCacheIsNotPlayed() throws Exception {
        // An inform whose file name climbs out of the cache directory with "../".
        String inform = "{\"id\":1,\"content_type\":\"text_and_audio\",\"subject\":\"s\",\"created_at\":\"2026-12-12 11:00:00\","
                + "\"file_name\":\"../outside.wav\",\"audio\":\"AAAA\"}";
        // Three replies: the screen's load, a failing audio fetch for the first tap, and for the
        // second tap the same inform with its escaping file name.
        mock(reply(200, inform), reply(500, ""), reply(200, inform));
        Activity activity = open(InformActivity.class, 1);
        waitForContent(activity, R.id.inform_content_frame);
        View play = activity.findViewById(R.id.inform_play);
        play.performClick();
        // The button coming back enabled marks the failed download as finished.
        StartApp.waitUntil(play::isEnabled);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.inform_audio_download_error), ShadowToast.getTextOfLatestToast());

        play.performClick();
        // Reaching the third request shows that the second tap did fetch the audio.
        StartApp.waitUntil(() -> mock.getRequestCount() == 3);
        // The sleep lets background work finish and idle() runs what it posted to the main thread,
        // so the check below comes after any write would have happened.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // "../outside.wav" resolved against the cache directory lands here, in its parent.
        assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir().getParentFile(), "outside.wav").exists());
    }

    private static boolean[] checked(ViewGroup group) {
        // One entry per child, in child order; every child must be a CompoundButton or the cast
        // fails.
        boolean[] out = new boolean[group.getChildCount()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ((CompoundButton) group.getChildAt(i)).isChecked();
        }
        return out;
    }

    /** Opens a poll, checks the given options, votes and waits until the screen closes. */
    private void vote(long id, int group, int... options) {
        Activity poll = open(PollActivity.class, id);
        waitForContent(poll, R.id.vote_content_frame);
        // Options are chosen by child index in the group, 0 being the first.
        for (int option : options) {
            ((CompoundButton) ((ViewGroup) poll.findViewById(group)).getChildAt(option)).setChecked(true);
        }
        poll.findViewById(R.id.vote_button).performClick();
        // A successful vote closes the screen, so finishing marks the vote as accepted.
        StartApp.waitUntil(poll::isFinishing);
    }

    private boolean[] reopened(long id, int group) {
        // A fresh screen is opened so the checked state comes from the server, not from the screen
        // that voted.
        Activity poll = open(PollActivity.class, id);
        waitForContent(poll, R.id.vote_content_frame);
        return checked(poll.findViewById(group));
    }

    @Test
    public void aSingleChoicePollVotesItsMaskAndShowsItWhenOpenedAgain() {
        Activity list = open(R.string.mm_votes_caption);
        // Row 2 of the poll list is read and must stay plain when drawn into row 0's view.
        assertFalse(bold(recycledHeader(loaded(list, R.id.vote_list), 2)));
        shadowOf(loaded(list, R.id.vote_list)).performItemClick(0);
        // Row 0 opens poll 1, passing its id as a long extra.
        assertEquals(1L, shadowOf(list).getNextStartedActivity().getExtras().getLong("id"));
        assertArrayEquals(new boolean[]{false, false, false}, reopened(1, R.id.vote_radiogroup));

        // Checks the second radio button, index 1; reopened, poll 1 shows exactly that button
        // checked.
        vote(1, R.id.vote_radiogroup, 1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.vote_choice_accepted), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new boolean[]{false, true, false}, reopened(1, R.id.vote_radiogroup));
    }

    @Test
    public void aMultiChoicePollVotesEveryCheckedBit() {
        // Checks the first and third boxes, and both come back checked on reopening.
        vote(2, R.id.vote_checkgroup, 0, 2);
        assertArrayEquals(new boolean[]{true, false, true}, reopened(2, R.id.vote_checkgroup));
    }

    @Test
    public void aClosedPollIsReadOnlyAndAFailedVoteKeepsThePollOpen() throws Exception {
        Activity closed = open(PollActivity.class, 3);
        waitForContent(closed, R.id.vote_content_frame);
        // Poll 3 is closed: it has no vote button, shows its earlier choice checked and disables
        // the other option.
        assertEquals(View.GONE, closed.findViewById(R.id.vote_button).getVisibility());
        ViewGroup options = closed.findViewById(R.id.vote_radiogroup);
        assertArrayEquals(new boolean[]{true, false}, checked(options));
        assertFalse(options.getChildAt(1).isEnabled());

        // Two replies: an active poll 1 with the choices "a" and "b", then a 500 for the vote.
        mock(reply(200, "{\"id\":1,\"created_at\":\"2026-12-08 12:00:00\",\"multi_choice\":false,\"choices\":\"a\\nb\",\"choice\":0,\"active\":true}"), reply(500, ""));
        Activity poll = open(PollActivity.class, 1);
        waitForContent(poll, R.id.vote_content_frame);
        poll.findViewById(R.id.vote_button).performClick();
        // The button is disabled while the vote is sent and enabled again once it fails.
        StartApp.waitUntil(() -> poll.findViewById(R.id.vote_button).isEnabled());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.vote_error), ShadowToast.getTextOfLatestToast());
        // Unlike a successful vote, a failed one leaves the screen open.
        assertFalse(poll.isFinishing());
    }
}
