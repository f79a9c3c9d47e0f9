/*
 * Checks how the soundboard screen gets and keeps its playlist: tracks from the resource arrays on
 * a first start, a repeat mode that persists across launches, a saved playlist file loaded through
 * the manager and refreshed, and instance state that survives recreation. launch builds the screen
 * from the launcher intent and settles Device, so services and the manager have finished before
 * any assertion. rows reads the titles of the attached rows, send posts a local broadcast and
 * drains the main looper, and menu rebuilds the options menu so its items show current state.
 * recreate carries saved state through a Parcel into a new screen, as the system would.
 */
package com.mivorio.dev230101.app279721;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * The titles of the Audio30767 resource arrays in order, which both a first start and a
     * refresh are expected to show.
     */
    private static final List<String> TONES = Arrays.asList("Low tone", "Middle tone", "High tone");
    private Device device;

    @Before
    public void setUp() {
        device = new Device();
    }

    private ActivityController<Audio30767> launch() {
        Intent launch = device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName());
        ActivityController<Audio30767> controller = Robolectric.buildActivity(Audio30767.class, launch).setup();
        device.settle();
        return controller;
    }

    /**
     * Reads only attached child views, so it lists every row only while all rows fit on screen, as
     * the three tones do.
     */
    private static List<String> rows(Audio30767 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private void send(String action, String key, String value) {
        // CATEGORY_DEFAULT is added because an intent with a category reaches only filters that
        // declare that category.
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtra(key, value);
        LocalBroadcastManager.getInstance(device.app).sendBroadcast(intent);
        // LocalBroadcastManager delivers sendBroadcast through the main thread's handler, so the
        // looper must idle before the receiver has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Menu menu(Audio30767 activity) {
        // Invalidating and idling makes onPrepareOptionsMenu run again, so checked and visible
        // states reflect the screen as it is now.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    @Test
    public void firstStartListsTheTracksOfTheResourceArrays() {
        Audio30767 activity = launch().get();
        assertEquals(TONES, rows(activity));
        // No saved playlist exists on a first start, so there is no refresh item.
        assertNull(menu(activity).findItem(R.id.refresh));
    }

    @Test
    public void repeatCyclesWithItsToastAndSurvivesARestart() {
        ActivityController<Audio30767> controller = launch();
        Audio30767 activity = controller.get();
        // Four clicks cover one full cycle of three modes plus a return to the first, each click
        // announced by its toast.
        for (String toast : new String[] {"Repeating the current track", "Repeating all tracks", "Repeat is off", "Repeating the current track"}) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        assertTrue(menu(activity).findItem(R.id.repeat_mode_single).isChecked());
        // Tearing the screen down fully and settling lets anything written on the way out finish
        // before the relaunch.
        controller.pause().stop().destroy();
        device.settle();

        activity = launch().get();
        // The new screen starts in the mode chosen before, and the next click continues the cycle
        // from there.
        assertTrue(menu(activity).findItem(R.id.repeat_mode_single).isChecked());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertTrue(menu(activity).findItem(R.id.repeat_mode_all).isChecked());
    }

    /** The screen's playlist file, as an earlier refresh saved it. */
    private void savePlaylist(String[] files, String[] titles) throws Exception {
        // Writes the file with the screen's playlist id and file name, which launch then loads
        // instead of the resource arrays.
        Playlist.Builder builder = new Playlist.Builder(device.app);
        builder.id = "Audio30767/playlist_0";
        builder.setTracks(files, titles, new String[] {"", ""}, new String[] {"asset", "asset"});
        new Playlist.PlaylistFile(builder.build()).save(device.app, "Audio30767_playlist.json");
    }

    @Test
    public void aSavedPlaylistLoadsThroughTheManagerAndRefreshExpandsIt() throws Exception {
        savePlaylist(new String[] {"tone_mid.wav"}, new String[] {"Saved tone"});

        Audio30767 activity = launch().get();
        assertEquals(Arrays.asList("Saved tone"), rows(activity));
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.refresh).isVisible());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the request runs and collapses once
        // Device settles.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        device.settle();
        assertEquals(TONES, rows(activity));
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio30767_PlaylistManager.readStatus(activity));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        String error = Audio30767_PlaylistManager.getPrefix() + "broadcast.ERROR";
        // An ERROR_SAVING broadcast leaves the refresh running, while ERROR_EXPANDING ends it.
        send(error, "com.mivorio.dev230101.app279721.PlaylistManager.extra.STATUS", "ERROR_SAVING");
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        send(error, "com.mivorio.dev230101.app279721.PlaylistManager.extra.STATUS", "ERROR_EXPANDING");
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void aRefreshKeepsTheLoadedTrackCurrentWhereItMoved() throws Exception {
        savePlaylist(new String[] {"tone_high.wav", "tone_mid.wav"}, new String[] {"Saved high", "Saved mid"});
        Audio30767 activity = launch().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The row click is left unsettled; the loop settles before each button, so stop and then
        // previous act on the finished state.
        list.getChildAt(1).performClick();
        for (int button : new int[] {R.id.stop, R.id.prev}) {
            device.settle();
            activity.findViewById(button).performClick();
        }
        shadowOf(activity).clickMenuItem(R.id.refresh);
        device.settle();
        assertEquals(TONES, rows(activity));
        // "Saved mid" is still loaded, and it is the middle tone of the new list
        assertEquals(1, device.service(SoundboardService.class).getCurrentIndex());
        // The activated row follows the loaded track to its position in the new list.
        assertTrue(list.getChildAt(1).isActivated());
    }

    /** Saves the screen's state through a Parcel, as the system does, and starts a new screen with it. */
    private ActivityController<Audio30767> recreate(ActivityController<Audio30767> controller) {
        Bundle state = new Bundle();
        // State must be saved before the teardown, as the system saves it.
        controller.saveInstanceState(state).pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        // Writing and reading back through a Parcel makes every saved value go through real
        // marshalling, not just a shared Bundle.
        state.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start.
        parcel.setDataPosition(0);
        state = Bundle.CREATOR.createFromParcel(parcel);
        // Bundles unparcel lazily, so the AudioItem class loader must be set before the new screen
        // reads its state.
        state.setClassLoader(AudioItem.class.getClassLoader());
        return Robolectric.buildActivity(Audio30767.class, controller.getIntent()).setup(state);
    }

    @Test
    public void instanceStateSurvivesARecreation() {
        ActivityController<Audio30767> controller = launch();
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(0).performClick();
        device.settle();
        // This status text is instance state and must still show after the recreation below.
        send("com.mivorio.dev230101.app279721.broadcast.ERROR", "com.mivorio.dev230101.app279721.extra.ERROR_MESSAGE", "Cannot play");
        RoboMenuItem info = new RoboMenuItem(1);
        info.setGroupId(6);
        // The item id is the row position: id 1 leads to the Middle tone details shown later, and
        // id 0 to the only saved track in the next test.
        controller.get().onContextItemSelected(info);

        // Robolectric's showDialog keeps no managed dialogs, so the test reopens what the system would.
        controller = recreate(controller);
        device.settle();
        assertEquals("Cannot play", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
        controller.get().showDialog(3);
        device.settle();
        // A second recreation, after the dialog was reopened, still keeps the chosen track for the
        // details dialog.
        controller = recreate(controller);
        device.settle();
        controller.get().showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Middle tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("One second at 440 Hz", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void trackInfoAskedBeforeARecreationNeedsNoLoadedPlaylist() throws Exception {
        savePlaylist(new String[] {"tone_mid.wav"}, new String[] {"Saved tone"});
        ActivityController<Audio30767> controller = launch();
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        controller.get().onContextItemSelected(info);
        // The system reopens the progress dialog while the saved playlist still loads
        controller = recreate(controller);
        // Runs before any settle, so the saved playlist has not loaded yet; the dialog must still
        // get its title from saved state.
        controller.get().showDialog(3);
        device.settle();
        assertEquals("Saved tone", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }
}
