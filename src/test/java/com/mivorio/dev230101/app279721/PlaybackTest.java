package com.mivorio.dev230101.app279721;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 4, playback: the soundboard screen driven as a user drives it, with SoundboardService and
 * AudioService run by Device. Each track is one second long.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Device device;
    private ActivityController<Audio30767> controller;
    private Audio30767 activity;

    @Before
    public void setUp() {
        device = new Device();
    }

    /**
     * setup() runs create, start and resume, and settle() then lets both services connect and the
     * playlist load, so the rows exist before any test reads them.
     */
    private void launch() {
        Intent launch = device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName());
        controller = Robolectric.buildActivity(Audio30767.class, launch).setup();
        activity = controller.get();
        device.settle();
    }

    private View row(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the index
        // must be one the list is showing.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * Settling after the click lets the service command and the STATE_CHANGED redraw finish before
     * the test asserts on them.
     */
    private void click(View view) {
        view.performClick();
        device.settle();
    }

    private View button(int id) {
        return activity.findViewById(id);
    }

    /**
     * This moves the main looper's clock. Tracks are one second long, so idle(1100) carries a
     * track past its end.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    /** Another client hands the service a playlist of its own and plays it. */
    private void playOtherPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(device.app);
        // An id other than the screen's own playlist id makes the service treat this as another
        // client's list.
        builder.id = "other";
        builder.setTracks(new String[] {"tone_high.wav"}, new String[] {"Other"}, new String[] {""}, new String[] {"asset"});
        service().setPlaylist(builder.build());
        device.deliver(new Intent(service().getPlayAction(), null, device.app, SoundboardService.class));
        device.settle();
    }

    private SoundboardService service() {
        return device.service(SoundboardService.class);
    }

    private String playing() {
        // null stands for "not playing" in the asserts below.
        return service().isPlaying() ? service().getCurrentItem().title : null;
    }

    /** Job 1: the launcher intent shows the title, every track, no ad, no up arrow, and binds the service. */
    @Test
    public void launchShowsTitleTracksAndBindsService() {
        launch();
        assertEquals("Soundboard", String.valueOf(activity.getSupportActionBar().getTitle()));
        assertEquals("Low tone", ((TextView) row(0)).getText().toString());
        assertEquals("Middle tone", ((TextView) row(1)).getText().toString());
        assertEquals("High tone", ((TextView) row(2)).getText().toString());
        // Masking with DISPLAY_HOME_AS_UP gives 0 only when the up-arrow flag is clear.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildCount());
        assertEquals(3, service().getPlaylist().size());
    }

    /** Job 2: a tap plays the track, and the STATE_CHANGED redraw marks its row. */
    @Test
    public void tapPlaysTrackAndMarksRow() {
        launch();
        click(row(1));
        assertEquals("Middle tone", playing());
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    /** Job 3: play (resuming where pause left off), pause, next, previous and stop. */
    @Test
    public void buttonsActOnTheService() {
        launch();
        click(row(0));
        // Half a second into the track, so the position check after play shows a resume (500 ms or
        // more), not a restart at 0.
        idle(500);
        click(button(R.id.pause));
        assertTrue(service().isPaused());
        click(button(R.id.play));
        assertEquals("Low tone", playing());
        assertTrue(service().getPosition() >= 500);
        click(button(R.id.next));
        assertEquals("Middle tone", playing());
        click(button(R.id.prev));
        assertEquals("Low tone", playing());
        click(button(R.id.stop));
        assertNull(playing());
        assertFalse(service().isPaused());
    }

    /** Job 3: while another playlist plays, previous and next move only this list. */
    @Test
    public void prevAndNextOffThisPlaylistOnlyMoveTheList() {
        launch();
        playOtherPlaylist();
        // The service keeps playing "Other" at its index 0, and only the list's marked row moves.
        click(button(R.id.next));
        click(button(R.id.next));
        assertTrue(row(1).isActivated());
        click(button(R.id.prev));
        assertTrue(row(0).isActivated());
        assertEquals("Other", playing());
        assertEquals(0, service().getCurrentIndex());
    }

    /** Job 3: with no playlist (the manager still loading), previous and next toast error_no_playlist. */
    @Test
    public void prevAndNextWithoutPlaylistToast() {
        // A LOADING status in the manager's preferences makes the screen see no playlist yet.
        device.app.getSharedPreferences("com.mivorio.dev230101.app279721.Audio30767.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        launch();
        click(button(R.id.next));
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(button(R.id.prev));
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
    }

    /** Job 4: ONE_TRACK repeats, ALL_TRACKS wraps to the first, OFF goes on and stops after the last. */
    @Test
    public void completionFollowsRepeatMode() {
        launch();
        // The indicator cycles ONE_TRACK, ALL_TRACKS, OFF, so this first click gives ONE_TRACK.
        click(button(R.id.indicator_repeat));
        click(row(0));
        idle(1100);
        assertEquals("Low tone", playing());
        // Now ALL_TRACKS. The last row ends and wraps to the first.
        click(button(R.id.indicator_repeat));
        click(row(2));
        idle(1100);
        assertEquals("Low tone", playing());
        // Now OFF. Row 1 ends into row 2 at 1100 ms, and row 2 ends with nothing after it at 2200
        // ms.
        click(button(R.id.indicator_repeat));
        click(row(1));
        idle(1100);
        assertEquals("High tone", playing());
        assertTrue(row(2).isActivated());
        idle(1100);
        assertNull(playing());
        // A stopSelf id above 0 shows that the service stopped itself once the list ran out.
        assertTrue(shadowOf(service()).getStopSelfId() > 0);
    }

    /** Job 1: a screen left before its services connect drops both bindings, and binds again on return. */
    @Test
    public void leavingBeforeTheServicesConnectDropsTheirBindings() {
        Intent launch = device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName());
        // The screen stops without ever resuming, so its services never connect, and none of their
        // bindings may remain.
        controller = Robolectric.buildActivity(Audio30767.class, launch).create().start().stop();
        assertTrue(shadowOf(device.app).getBoundServiceConnections().isEmpty());
        controller.restart().resume();
        device.settle();
        // Two connections: one for SoundboardService and one for AudioService.
        assertEquals(2, shadowOf(device.app).getBoundServiceConnections().size());
    }

    /** Job 5: a rotation keeps playing; home and back stop it. */
    @Test
    public void leavingStopsPlaybackAndRotationDoesNot() {
        launch();
        click(row(0));
        // A rotation and recreate() is a configuration change, which must keep playback and the
        // marked row.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        activity = controller.get();
        device.settle();
        assertEquals("Low tone", playing());
        assertTrue(row(0).isActivated());
        // userLeaving stands for the home key, which stops playback.
        controller.userLeaving();
        device.settle();
        assertNull(playing());
        click(row(1));
        activity.onBackPressed();
        controller.pause().stop().destroy();
        device.settle();
        assertNull(playing());
    }

    /** Job 6: the options menu's go to current track toast and stop. */
    @Test
    public void optionsMenuStopsAndGoesToCurrentTrack() {
        launch();
        click(row(0));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.stop);
        device.settle();
        assertNull(playing());
    }

    /** Job 7: a track that cannot be opened shows its error in the status text. */
    @Test
    public void playbackErrorShowsInStatusText() throws Exception {
        // With this transform, an asset descriptor's data source is keyed as "asset@" plus its
        // offset, so the exception below matches the key the player builds when it opens
        // tone_mid.wav.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = device.app.getAssets().openFd("tone_mid.wav");
        ShadowMediaPlayer.addException(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                new IOException());
        launch();
        click(row(1));
        assertEquals("Unable to open Middle tone", status());
        assertNull(playing());
    }

    /** Commands run in order: a pause that comes while the track loads keeps it paused at its start. */
    @Test
    public void pauseWhileLoadingKeepsTheTrackPaused() {
        launch();
        // There is no settle between the two clicks, so the pause is queued while the track still
        // loads. It must run after the play and leave the position at 0.
        row(1).performClick();
        button(R.id.pause).performClick();
        device.settle();
        assertTrue(service().isPaused());
        assertEquals(0, service().getPosition());
        click(button(R.id.play));
        assertEquals("Middle tone", playing());
    }

    /** A player error while playing reaches the status text; one from another playlist does not. */
    @Test
    public void playerErrorShowsOnlyForThisPlaylist() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player created is collected, so the last one in the list is the player just made
        // for the tapped track.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        launch();
        click(row(0));
        players.get(players.size() - 1).invokeErrorListener(1, -1004);
        device.settle();
        // Both error codes appear unchanged in the status text.
        assertEquals("Unable to play Low tone (error 1, -1004)", status());
        assertNull(playing());
        playOtherPlaylist();
        // This error comes from the other playlist's player, so the status text must keep the
        // earlier message.
        players.get(players.size() - 1).invokeErrorListener(1, -1004);
        device.settle();
        assertEquals("Unable to play Low tone (error 1, -1004)", status());
    }

    /** A PLAY naming a playlist the service does not hold loads it through its manager, then plays. */
    @Test
    public void playOfAPlaylistNotHeldLoadsItThroughItsManager() {
        launch();
        // Saving the screen's playlist to the file gives the load intent below something to read.
        Audio30767_PlaylistManager.setCurrentPlaylist(service().getPlaylist());
        String manager = Audio30767_PlaylistManager.getPrefix();
        device.app.startService(new Intent(manager + "action.SAVE", null, device.app, Audio30767_PlaylistManager.class)
                .putExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.FILENAME", "Audio30767_playlist.json"));
        device.settle();
        Intent load = Audio30767_PlaylistManager.createLoadIntent(device.app, "Audio30767_playlist.json");
        String extra = "com.mivorio.dev230101.app279721.extra.";
        String play = "com.mivorio.dev230101.app279721.audio.action.PLAY";
        // The service does not hold this playlist id. It fires the manager's load PendingIntent
        // and, once the list loads, plays TRACK_INDEX 1, the middle tone.
        device.app.startService(new Intent(play, null, device.app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", 1)
                .putExtra(extra + "PLAYLIST_ID", "Audio30767/playlist_0")
                .putExtra(extra + "PLAYLIST_MANAGER_PREFIX", manager)
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(device.app, 1, load, 0)));
        device.settle();
        AudioService audio = device.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals("Middle tone", audio.getCurrentItem().title);
    }
}
