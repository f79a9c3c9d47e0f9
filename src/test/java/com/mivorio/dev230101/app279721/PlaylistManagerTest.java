/*
 * Drives the playlist manager's SAVE, LOAD, CANCEL and EXPAND requests through Device and checks
 * what each one broadcasts and the status the manager stores. setUp registers a single local
 * receiver that appends every manager broadcast to heard. run clears that list, delivers one
 * request, settles and reports the last broadcast together with readStatus, so one string captures
 * both the outcome and the stored state. Tests pass playlists to and from the manager only through
 * the static current playlist (setCurrentPlaylist and getCurrentPlaylist) and through files under
 * getFilesDir. Each test therefore sets or clears that static playlist before a request that
 * depends on it.
 */
package com.mivorio.dev230101.app279721;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Request actions are built as P + "action." and broadcast actions as P + "broadcast.", so
     * every action string in this class derives from this one prefix.
     */
    private static final String P = Audio30767_PlaylistManager.getPrefix();
    /**
     * Prefix shared by all of the manager's extras: FILENAME, STATUS, PLAYLIST_ID,
     * SAVE_AFTER_EXPANDING and the resource id extras.
     */
    private static final String X = "com.mivorio.dev230101.app279721.PlaylistManager.extra.";
    private Device device;
    /**
     * Broadcasts in arrival order; run clears it before each request, so indexes 0 and last refer
     * to that request only.
     */
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() {
        device = new Device();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // An intent that carries a category matches only a filter that lists it, so this lets the
        // receiver hear manager broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    /**
     * Explicit intent to the manager; fileName may be null (CANCEL) or empty, and the empty case
     * is how the tests reach the error paths.
     */
    private Intent request(String action, String fileName) {
        Intent intent = new Intent(P + "action." + action, null, device.app, Audio30767_PlaylistManager.class);
        return intent.putExtra(X + "FILENAME", fileName);
    }

    /** Runs one request and gives what the manager broadcast last, as "ACTION STATUS". */
    private String run(Intent intent) {
        heard.clear();
        device.deliver(intent);
        device.settle();
        // Every request is expected to broadcast; with none, heard.get(-1) throws instead of
        // returning a stale result.
        Intent last = heard.get(heard.size() - 1);
        // The 10 skips "broadcast.", so P + "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED",
        // followed by the stored status, for example "PLAYLIST_SAVED SAVED".
        return last.getAction().substring(P.length() + 10) + " " + Audio30767_PlaylistManager.readStatus(device.app);
    }

    /**
     * Uses the screen's playlist id, a non-default repeat mode and two different sources, so a
     * save and load round trip can show that id, mode and per-item source all survive.
     */
    private Playlist twoTracks() {
        Playlist.Builder builder = new Playlist.Builder(device.app);
        builder.id = "Audio30767/playlist_0";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.setTracks(new String[] {"a.wav", "b.wav"}, new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"asset", "remote"});
        return builder.build();
    }

    @Test
    public void saveWritesThePlaylistAndLoadReadsItBack() {
        Playlist saved = twoTracks();
        // Index 1 makes the current item B, whose source is remote; the load then proves the
        // current index was saved too.
        saved.setCurrentIndex(1);
        Audio30767_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals("PLAYLIST_SAVED SAVED", run(request("SAVE", "list.json")));
        assertTrue(new File(device.app.getFilesDir(), "list.json").exists());

        // Clearing the static playlist means the load below can only get its items from the file.
        Audio30767_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED FRESH", run(request("LOAD", "list.json")));
        Playlist loaded = Audio30767_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals(AudioItem.Source.REMOTE, loaded.getCurrent().source);
        assertEquals(saved.id, loaded.id);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void loadAnswersNotLoadedForAStaleMissingOrDamagedFile() throws Exception {
        Audio30767_PlaylistManager.setCurrentPlaylist(twoTracks());
        run(request("SAVE", "list.json"));
        File file = new File(device.app.getFilesDir(), "list.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Two days back (2 × 86,400,000 ms) is old enough for LOAD to refuse the file as STALE.
        json.put("savedTime", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(request("LOAD", "list.json")));
        // The intent from createLoadIntent loads the same two-day-old file as FRESH, unlike a
        // plain LOAD request.
        assertEquals("PLAYLIST_LOADED FRESH", run(Audio30767_PlaylistManager.createLoadIntent(device.app, "list.json")));
        // A savedTime ten minutes (600,000 ms) in the future is also treated as STALE.
        json.put("savedTime", System.currentTimeMillis() + 600000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(request("LOAD", "list.json")));

        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(request("LOAD", "none.json")));
        // Truncated JSON and, below, an unknown source name both end as ERROR_LOADING, not
        // NOT_FOUND.
        Files.write(file.toPath(), "{\"savedTime\": 1, \"items\": [".getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(request("LOAD", "list.json")));
        Files.write(file.toPath(), "{\"savedTime\": 1, \"items\": [{\"source\": \"VINYL\"}]}".getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(request("LOAD", "list.json")));
        // An empty file name gets the generic ERROR broadcast rather than PLAYLIST_NOT_LOADED; its
        // STATUS extra carries the same status.
        assertEquals("ERROR ERROR_LOADING", run(request("LOAD", "")));
        assertEquals("ERROR_LOADING", heard.get(0).getStringExtra(X + "STATUS"));
    }

    @Test
    public void cancelStopsALoad() throws Exception {
        Audio30767_PlaylistManager.setCurrentPlaylist(twoTracks());
        run(request("SAVE", "list.json"));
        Audio30767_PlaylistManager.setCurrentPlaylist(null);
        // Reads IntentService's worker looper by reflection so it can be paused, which lets LOAD
        // and CANCEL both be queued before the load runs.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        Looper worker = (Looper) field.get(device.service(Audio30767_PlaylistManager.class));
        shadowOf(worker).pause();
        heard.clear();
        device.deliver(request("LOAD", "list.json"));
        device.deliver(request("CANCEL", null));
        shadowOf(worker).unPause();
        device.settle();
        // The single broadcast is the cancellation; the queued load reports nothing of its own.
        assertEquals(1, heard.size());
        assertEquals("CANCELLED_LOADING", heard.get(0).getStringExtra(X + "STATUS"));
        assertNull(Audio30767_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandRebuildsFromTheResourceArraysAndSavesWhenAsked() {
        Audio30767_PlaylistManager.setCurrentPlaylist(twoTracks());
        // Asks the manager to rebuild the playlist from the four resource arrays and then save it
        // to list.json.
        Intent expand = request("EXPAND", "list.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)
            .putExtra(X + "FILES_RES_ID", R.array.Audio30767_track_files).putExtra(X + "TITLES_RES_ID", R.array.Audio30767_track_titles)
            .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio30767_track_descriptions).putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio30767_track_types);
        assertEquals("PLAYLIST_SAVED SAVED", run(expand));
        // The expand broadcast comes first and carries the playlist id; the save broadcast comes
        // last, which run reports.
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", heard.get(0).getAction());
        assertEquals("Audio30767/playlist_0", heard.get(0).getStringExtra(X + "PLAYLIST_ID"));
        Playlist expanded = Audio30767_PlaylistManager.getCurrentPlaylist();
        List<String> titles = new ArrayList<>();
        for (AudioItem item : expanded.items) {
            titles.add(item.title);
        }
        // The two test tracks are replaced by the three tones of the resource arrays.
        assertEquals(Arrays.asList("Low tone", "Middle tone", "High tone"), titles);
        // The audio service is handed the expanded playlist and plays it when asked by its id.
        AudioService audio = device.service(AudioService.class);
        device.deliver(new Intent(audio.getPlayAction(), null, device.app, AudioService.class)
            .putExtra("com.mivorio.dev230101.app279721.extra.PLAYLIST_ID", "Audio30767/playlist_0"));
        device.settle();
        // The audio service now holds all three expanded tracks, having been handed the playlist
        // and asked only by its id.
        assertEquals(3, audio.getPlaylist().size());
        assertEquals("PLAYLIST_LOADED FRESH", run(request("LOAD", "list.json")));
        assertEquals(expanded.items, Audio30767_PlaylistManager.getCurrentPlaylist().items);

        // putExtra changes expand itself, so this and the next run both use an empty file name;
        // with it, expanding succeeds but no save follows.
        assertEquals("PLAYLIST_EXPANDED EXPANDED", run(expand.putExtra(X + "FILENAME", "")));
        Audio30767_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, expanding and saving both fail with their own error statuses.
        assertEquals("ERROR ERROR_EXPANDING", run(expand));
        assertEquals("ERROR ERROR_SAVING", run(request("SAVE", "list.json")));
    }
}
