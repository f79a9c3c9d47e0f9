/*
 * Checks setting a track as ringtone, notification or alarm sound: the context menu shown on a
 * long press, the storage permission and its rationale, write-settings access through the settings
 * screen, refusals that toast, and SetRingtoneService copying audio into media rows. setUp mounts
 * external storage, grants write permission and launches the screen, so each test starts able to
 * write; tests revoke access to reach the other paths. menu long-presses a row and returns the
 * dialog's list, choose picks an entry by its string and settles, and canWrite sets the
 * WRITE_SETTINGS app op. assertSound checks that the default URI of a type is a media row flagged
 * for that type alone and holds the expected bytes.
 */
package com.mivorio.dev230101.app279721;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Prefix of SetRingtoneService's extras and of its broadcast actions.
     */
    private static final String P = "com.mivorio.dev230101.app279721.SetRingtoneService.";
    private Device device;
    private Audio30767 activity;

    @Before
    public void setUp() {
        device = new Device();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(device.app).grantPermissions(WRITE);
        Intent launch = device.app.getPackageManager().getLaunchIntentForPackage(device.app.getPackageName());
        activity = Robolectric.buildActivity(Audio30767.class, launch).setup().get();
        device.settle();
    }

    /** Long-presses a row and gives the list of its context menu. */
    private ListView menu(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Asserting the long press was handled keeps the next line from reading a dialog left over
        // from an earlier press.
        assertTrue(list.getChildAt(row).performLongClick());
        return ShadowAlertDialog.getLatestAlertDialog().getListView();
    }

    private List<String> titles(ListView menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // The adapter's items are MenuItems, so titles come straight from the context menu.
            titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private void pick(ListView menu, int title) {
        // Chooses by title because the ringtone entry may be absent and move the others; a title
        // not shown gives index -1.
        shadowOf(menu).performItemClick(titles(menu).indexOf(activity.getString(title)));
    }

    private void choose(int row, int title) {
        pick(menu(row), title);
        device.settle();
    }

    private void canWrite(boolean allowed) {
        // MODE_ERRORED denies and MODE_ALLOWED grants the write-settings op for this app's uid and
        // package.
        shadowOf(device.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), device.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        device.settle();
    }

    private Uri sound(int type) {
        // Returns null while no default of that type has been set, which tests use to show that
        // nothing changed.
        return RingtoneManager.getActualDefaultRingtoneUri(device.app, type);
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = device.app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /** The default sound of the type is a media row flagged for that type only, holding the bytes. */
    private void assertSound(int type, String title, byte[] bytes) throws Exception {
        Uri uri = sound(type);
        assertNotNull(uri);
        try (Cursor c = device.app.getContentResolver().query(uri, new String[] { AudioColumns.TITLE,
                AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM }, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(title, c.getString(0));
            // RingtoneManager's types are 1 ringtone, 2 notification and 4 alarm, so for
            // TYPE_ALARM the expected flags are false, false, true.
            assertEquals(Arrays.asList(type == 1, type == 2, type == 4), Arrays.asList(c.getInt(1) == 1, c.getInt(2) == 1, c.getInt(3) == 1));
        }
        try (InputStream in = device.app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void longPressOffersTheSoundsRingtoneOnlyWithTelephony() {
        assertEquals(Arrays.asList("Set as ringtone", "Set as notification sound", "Set as alarm sound"), titles(menu(1)));
        // Without telephony the ringtone entry is dropped and the other two keep their order.
        shadowOf(device.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Set as notification sound", "Set as alarm sound"), titles(menu(1)));
    }

    @Test
    public void choosingASoundMakesTheTrackTheDefaultOfThatType() throws Exception {
        choose(1, R.string.audio_context_menu_notification_sound);
        assertSound(RingtoneManager.TYPE_NOTIFICATION, "Middle tone", asset("tone_mid.wav"));
        // Setting one type leaves the others unset.
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
        choose(0, R.string.audio_context_menu_ringtone);
        choose(2, R.string.audio_context_menu_alarm_sound);
        assertSound(RingtoneManager.TYPE_RINGTONE, "Low tone", asset("tone_low.wav"));
        assertSound(RingtoneManager.TYPE_ALARM, "High tone", asset("tone_high.wav"));
        // Setting the same track again reuses its row.
        Uri first = sound(RingtoneManager.TYPE_NOTIFICATION);
        choose(1, R.string.audio_context_menu_notification_sound);
        // A second request for the same track returns the same URI, so no new media row was made.
        assertEquals(first, sound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void storagePermissionIsAskedFirstAndAGrantResumesTheRequest() throws Exception {
        shadowOf(device.app).denyPermissions(WRITE);
        choose(2, R.string.audio_context_menu_alarm_sound);
        // With the permission denied, choosing asks for it and sets nothing yet.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { WRITE }, request.requestedPermissions);
        assertNull(sound(RingtoneManager.TYPE_ALARM));
        shadowOf(device.app).grantPermissions(WRITE);
        // A grant resumes the pending alarm request without a second pick.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        device.settle();
        assertSound(RingtoneManager.TYPE_ALARM, "High tone", asset("tone_high.wav"));
    }

    @Test
    public void rationaleComesBeforeTheRequestAndARefusalDropsIt() {
        shadowOf(device.app).denyPermissions(WRITE);
        // With a rationale due, a dialog explaining the permission comes before any request.
        shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        choose(0, R.string.audio_context_menu_notification_sound);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.file_save_permission_request), message.getText().toString());
        button(AlertDialog.BUTTON_NEGATIVE);
        // Declining the rationale drops the request without asking.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        choose(0, R.string.audio_context_menu_notification_sound);
        button(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { WRITE }, request.requestedPermissions);
        // Accepting the rationale asks, and a denied result drops the request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        device.settle();
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void writeSettingsLeadsToTheSettingsScreenAndAGrantResumes() throws Exception {
        canWrite(false);
        choose(1, R.string.audio_context_menu_ringtone);
        // With write-settings access denied, a dialog comes first; its positive button opens the
        // settings screen.
        button(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen is opened for this package only.
        assertEquals("package:" + device.app.getPackageName(), settings.intent.getDataString());
        canWrite(true);
        // Returning with access granted resumes the ringtone request for row 1.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        device.settle();
        assertSound(RingtoneManager.TYPE_RINGTONE, "Middle tone", asset("tone_mid.wav"));
    }

    /** Each refusal drops the request: a later return from the settings screen with access resumes nothing. */
    @Test
    public void refusedOrCancelledWriteSettingsDropsThePendingRequest() {
        canWrite(false);
        choose(1, R.string.audio_context_menu_ringtone);
        button(AlertDialog.BUTTON_POSITIVE);
        // A cancelled result from the settings screen drops the request; returnAllowed then shows
        // nothing resumes.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        returnAllowed();
        choose(1, R.string.audio_context_menu_notification_sound);
        // Declining the dialog starts no settings screen.
        button(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        returnAllowed();
        choose(1, R.string.audio_context_menu_alarm_sound);
        // Dismissing the dialog without a button also drops the request.
        ShadowDialog.getLatestDialog().cancel();
        device.settle();
        returnAllowed();
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(sound(RingtoneManager.TYPE_ALARM));
    }

    /**
     * Grants access, delivers an OK result as if returning from the settings screen and settles,
     * then revokes access so the next choice meets the dialog again.
     */
    private void returnAllowed() {
        canWrite(true);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        device.settle();
        canWrite(false);
    }

    @Test
    public void refusalsToastAndStartNothing() {
        // Without mounted storage, the choice only toasts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(menu(0), R.string.audio_context_menu_notification_sound);
        assertEquals("No external storage, so the notification sound cannot be set.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        RecyclerView list = activity.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItem(1).source = AudioItem.Source.STREAM;
        pick(menu(1), R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        // The menu is opened before telephony is removed, so it still lists the ringtone entry
        // that is then refused.
        ListView menu = menu(0);
        shadowOf(device.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(menu, R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // None of the three refusals starts SetRingtoneService.
        assertNull(shadowOf(device.app).peekNextStartedService());
    }

    @Test
    public void serviceCopiesAFileAndReportsBadRequests() throws Exception {
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records each result as its action suffix plus the requested type, for example
                // "RINGTONE_SET 1".
                results.add(intent.getAction().substring(P.length()) + " " + intent.getIntExtra(P + "RINGTONE_TYPE", 0));
            }
        }, filter);
        File file = new File(device.app.getFilesDir(), "mine.ogg");
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        // A file under the app's files, a missing asset, an existing asset asked for type 3 (none
        // of the single types 1, 2 and 4) and a live stream: only the first succeeds.
        request(new AudioItem("file://" + file, "Mine", "", AudioItem.Source.FILE), 1);
        request(new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET), 2);
        request(new AudioItem("tone_low.wav", "Low", "", AudioItem.Source.ASSET), 3);
        request(new AudioItem("http://127.0.0.1/live", "Live", "", AudioItem.Source.STREAM), 4);
        // Each request settles before the next, so the results arrive in request order.
        assertEquals(Arrays.asList("RINGTONE_SET 1", "ERROR 2", "ERROR 3", "ERROR 4"), results);
        assertSound(RingtoneManager.TYPE_RINGTONE, "Mine", new byte[] { 1, 2, 3 });
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(sound(RingtoneManager.TYPE_ALARM));
        // The failed copy leaves no row behind.
        try (Cursor c = device.app.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, AudioColumns.DISPLAY_NAME + "=?", new String[] { "missing.wav" }, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /**
     * Delivers straight to the service with an empty folder, bypassing the screen's permission
     * checks.
     */
    private void request(AudioItem item, int type) {
        device.deliver(new Intent(device.app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "").putExtra(P + "RINGTONE_TYPE", type));
        device.settle();
    }
}
