/*
 * Runs a list screen of audio tracks that plays them through a bound audio service and shows each
 * track's cache state from a bound cache service. The playlist is either built from four
 * string-array resources or loaded and expanded by a playlist manager service, which reports back
 * through local broadcasts; the receiver swaps in the new playlist, syncs it with the audio
 * service and rebinds the list adapter. Long-press menu actions set a track as ringtone,
 * notification or alarm sound after two permission steps, share a text line, fetch track metadata
 * into a dialog, and start, cancel or delete cached downloads. onStart binds both services and
 * registers three receivers, and onStop undoes each of these, saves the playlist and cancels
 * background work. Permission dialogs, settings screens and results arrive later, so the chosen
 * action and track wait in pendingRequestCode and pendingItemIndex until a result handler consumes
 * or clears them.
 */
package com.mivorio.dev230101.app279721;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the transport buttons and as the adapter's track-click and
 * item-menu callback, so the adapter reports taps and menu requests straight back here by track
 * index.
 */
public class Audio30767 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
    private static boolean initialized = true;
    /**
     * A single checker shared by every instance; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate finds this class in the activity_000_classes array, and stays -1
     * when no entry matches; AppLabel.get uses it for the share fallback text.
     */
    int activityIndex = -1;
    /**
     * Set true only in onRetainCustomNonConfigurationInstance and reset false at the end of
     * onPause; while it is true, onUserLeaveHint and onDestroy leave playback running, so a
     * configuration change does not stop the track.
     */
    private boolean configRetained;
    /**
     * Replaced as a whole by the playlist receiver, by the resource builder in onCreate, and by
     * the service's own instance when audioConnection finds that both match.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * One toast reused by setRepeatMode, so quick repeated taps replace its text instead of
     * stacking new toasts.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once audioConnection has connected; onStop unbinds when this or serviceStarting is set
     * and clears both.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, before the connection arrives, so onStart and playTrack
     * do not bind twice.
     */
    private boolean serviceStarting = false;
    /**
     * Filled from the binder in audioConnection and cleared only in onDestroy; most callers test
     * it for null before use.
     */
    private AudioService audioService;
    /**
     * Looked up lazily with findViewById the first time a position is shown.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by showTrackTitle; playTrack and onStop set it to null so the next call
     * looks it up again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private int lastSeekPosition = -536870913;
    private int lastProgress = -536870913;
    /**
     * True while the track info dialog is meant to be open; both ways of closing it clear the
     * flag, and it survives recreation through the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Last text given to showTrackTitle, kept so it can be restored after recreation even if the
     * view was missing.
     */
    private String statusText;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection; null until the cache service connects, so menu actions fall back
     * to sending intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * Started by cacheConnection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The next three flags gate the ringtone, notification and alarm entries both when the item
     * menu is built and when a choice is handled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    /**
     * Gates the share entry of the item menu and its handling.
     */
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item is forced into the action bar or
     * removed.
     */
    private boolean shareInActionBar = false;
    /**
     * Keeps the refresh item in the options menu; set when a saved playlist exists and restored
     * after recreation.
     */
    private boolean needRefreshAction;
    /**
     * Refresh menu item whose action view serves as the progress animation; null when the menu
     * does not exist yet or has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was asked for before the menu existed, so
     * onCreateOptionsMenu can start it then.
     */
    private boolean progressWhenReady;
    /**
     * True when a saved playlist exists; it drives the load in onCreate, the reload in onRestart
     * and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets this false; when true, a connecting service or a bound playlist starts track
     * 0.
     */
    private boolean autoPlayOnConnect;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private ServiceInfo currentServiceInfo;
    /**
     * Compared by hasNewBadHtml against a track URL and saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so posted runnables run on that thread and
     * may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips currentTimeView between visible and invisible, with blinkVisible holding the
     * phase, so repeated runs make the time blink.
     */
    private HandlerRunnable blinker = new HandlerRunnable(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Display rotation captured in onCreate; onPause compares it with the current rotation to tell
     * a rotation from leaving the screen.
     */
    private int startRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; consumed once by
     * audioConnection or bindPlaylistToList and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Builds the share line for one track. With title "Song", album "A", artist "B" and no year
     * the text is "Song (A, B)", and a URL, if present, is added after a space; without a title
     * the URL alone is used. A null item gives an empty text. The text is finally placed into the
     * listening_to string resource.
     */
    private String describeTrack(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // present; otherwise the title stands alone.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist)
                            nowPlaying += ", " + artist;
                        if (hasYear)
                            nowPlaying +=  ", " + year;
                    }
                    else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear)
                            nowPlaying +=  ", " + year;
                    }
                    else {
                        // With only a year the text becomes, for example, "Song (1999)".
                        if (hasYear)
                            nowPlaying +=  year;
                    }
                    nowPlaying += ")";
                }
                else {
                    nowPlaying = title;
                }
                // The URL is appended even after the parenthesised details.
                if (item.hasUrl()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.url;
                }
            }
            else {
                // An item without a title falls back to its URL, or stays empty when that is
                // missing too.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * On connect, makes the cache service work on the shared file "audio_cache.dat", merges this
     * screen's own cache file into it, then starts a CacheSyncTask that reconciles entries with
     * files and playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            AudioCacheService cacheService = audioCacheService;
            // A loaded map under another name is switched away from; a map already on the shared
            // file is left as it is.
            if (cacheService.cacheMap != null) {
                if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                    // An empty or null current filename means no named file to keep, so the switch
                    // is made with true instead of false.
                    if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                        cacheService.switchCache("audio_cache.dat", true);
                    }
                    else {
                        // Saving first and then unregistering the old name keeps the previous
                        // file's entries on disk before the service moves to the shared file.
                        cacheService.saveToCache(cacheService.currentFilename);
                        AudioCacheService.registerCacheMap(cacheService.currentFilename, null);
                        cacheService.switchCache("audio_cache.dat", false);
                    }
                }
            }
            else {
                // No map is loaded at all, so the shared file is switched to directly.
                cacheService.switchCache("audio_cache.dat", false);
            }
            // Merge this activity's own cache file into the shared one
            if (!AudioCacheService.isNotFound(cacheService, "Audio30767_cache.dat")
                    && !"Audio30767_cache.dat".equals(cacheService.currentFilename)) {
                // AudioCacheLoader receives the file name and MERGE_AND_DELETE set to true; the
                // merge is skipped when the file is not found or is already the current one.
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev230101.app279721.extra.FILENAME", "Audio30767_cache.dat");
                intent.putExtra("com.mivorio.dev230101.app279721.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // The task starts only after the switch, so it reads the shared file's entries; it
            // gets the activity through its field rather than a constructor.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio30767.this;
            cacheTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the flag lets the next onStart bind again.
            cacheBound = false;
            currentServiceInfo = null;
        }
    };
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Walks the playlist off the main thread, correcting cache entries whose files are gone,
     * marking finished downloads as retained, starting queued downloads on Wi-Fi and copying the
     * live playback state onto the current track. It returns whether any entry changed, so
     * onPostExecute refreshes the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio30767 activity;
        @Override protected Boolean doInBackground(Void[] params) {
            boolean changed = false;
            // Nothing is checked until both a playlist and the cache service exist; the result is
            // then false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts as mounted here, since only file presence is
                // checked.
                boolean mounted = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                // Queued downloads are started only while on Wi-Fi.
                boolean wifi = WifiChecker.isOnWifi();
                // With the audio service bound, playback state is also synced; without it, only
                // the file checks below run.
                if (activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so the PLAYING and STREAMING entries of this list are set to
                    // STOPPED.
                    boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistPlaying)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on each item so that cancelling in onStop ends the walk early.
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            // Two items are the same track when both URLs are non-null and their
                            // normalized forms match ignoring case.
                            boolean sameTrack = currentItem != null && audioItem.url != null && currentItem.url != null
                                    && AudioItem.normalizeUrl(audioItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            // Tracks with no cache entry skip the status corrections and go
                            // straight to the playback check.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A retained entry loses that mark when storage is unmounted, its
                                // filename is empty or its file no longer exists.
                                if (cacheItem.retained) {
                                    boolean retained = mounted && activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(url)).exists();
                                    if (!retained) {
                                        activity.audioCacheService.setItemRetained(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A downloaded entry that is not yet retained is marked
                                    // retained if its file exists, or reset to NONE if not; either
                                    // way the list must be refreshed.
                                    boolean retained = mounted && activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(url)).exists();
                                    if (retained)
                                        activity.audioCacheService.setItemRetained(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    changed = true;
                                }
                                // A QUEUED entry starts downloading on Wi-Fi only when cacheable
                                // and not a stream; a PLAYING or STREAMING entry that is not the
                                // service's current track in this playlist is set to STOPPED.
                                CacheItem.Status status = cacheItem.status;
                                if (wifi && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isStream())
                                        activity.audioCacheService.downloadItem(audioItem.url);
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playlistPlaying || !sameTrack)) {
                                    // Uses the URL as key, the same key used by hasItem and
                                    // getItem above.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the service is on gets STREAMING, PLAYING or PAUSED; while
                            // playing, changed is set on every pass, so each run ends with a list
                            // refresh.
                            if (playlistPlaying && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Same file-presence corrections as above, without any playback-state sync.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.retained) {
                                    boolean retained = mounted && activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(url)).exists();
                                    if (!retained) {
                                        activity.audioCacheService.setItemRetained(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean retained = mounted && activity.audioCacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(url)).exists();
                                    if (retained)
                                        activity.audioCacheService.setItemRetained(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }
        @Override protected void onPostExecute(Boolean changed) {
            if (isCancelled())
                return;
            // A full notifyDataSetChanged is used because any number of rows may have changed.
            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        @Override protected void onCancelled() { }
    }
    /**
     * Records the action and track first, because the permission dialog and result arrive later
     * and read them from the fields. Without write access to external storage it asks for it, with
     * an explanation dialog first when Android suggests one, and returns; the result handler then
     * applies the sound. With access it applies the sound now and clears the pending pair.
     */
    private void applySoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The pending request code (1, 2 or 3) doubles as the permission
                                // request code, so onRequestPermissionsResult can tell the three
                                // sound types apart.
                                ActivityCompat.requestPermissions(Audio30767.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                // Declining drops the pending action so a later result cannot
                                // apply it.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog without a button also drops the pending action.
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                // No explanation is needed, so the system request is made at once with the same
                // request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
            // The sound is applied later, from onRequestPermissionsResult.
            return;
        }
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types.
        switch (requestCode) {
            case 1:
                setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared after dispatch; any code outside 1 to 3 just clears the pair.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Asks the user to open the system screen that grants this app permission to change system
     * settings; the answer comes back to onActivityResult under request code 50, where the pending
     * pair is used to continue.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The URI names this app's package, so the settings screen opens on its
                        // entry.
                        i.setData(Uri.parse("package:com.mivorio.dev230101.app279721"));
                        startActivityForResult(i, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }
    /**
     * Before Android 6.0 the permission is granted at install, so it counts as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }
    /**
     * Counts the device as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a
     * missing manager counts as a phone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        }
        return hasTelephony;
    }
    /**
     * Only fully writable storage counts here, unlike the cache check that also accepts read-only.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * The six track info texts below are filled by showTrackInfo, drawn by onPrepareDialog and
     * carried through onSaveInstanceState; showTrackInfo sets artist, album and year to empty
     * strings, so those rows are hidden.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last inflated info layout, used by onPrepareDialog to fill it and by onSaveInstanceState to
     * read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info text, reset to 0 for each new track and restored after recreation.
     */
    int trackInfoScrollY;
    /**
     * Marks this screen as a list screen to the base activity.
     */
    @Override protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Turns fetched metadata into the info dialog texts and shows it. The work is posted to the
     * handler so that it runs on the main thread even when a background task or a catch block
     * calls it, and it removes the progress dialog before showing the info dialog.
     */
    private void showTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        infoTask = null;
        pendingTrackItem = null;
        // The handler is a final field created at construction, so this check always passes.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    Audio30767.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    // The shared empty metadata object is detected by identity and treated like
                    // null, giving a dialog with only the title and description.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A metadata description is appended under the title after a blank line.
                        if (metadata.getDescription().length() > 0)
                            Audio30767.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getDescription();
                        else
                            Audio30767.this.trackInfoTitle = audioItem.title;
                        // The server block lists online or offline (by serverStatus being
                        // non-zero), current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        shoutcast = getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        Audio30767.this.trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    Audio30767.this.trackInfoShoutcast = shoutcast;
                    Audio30767.this.trackInfoArtist = "";
                    Audio30767.this.trackInfoAlbum = "";
                    Audio30767.this.trackInfoYear = "";
                    Audio30767.this.trackInfoDescription = audioItem.description;
                    // A new track's text starts scrolled to the top.
                    Audio30767.this.trackInfoScrollY = 0;
                    Audio30767.this.showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies these fields into the layout,
                    // so the fields must be set first.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(audioItem.url);
                }
            });
        }
    }
    /**
     * Track whose metadata is being fetched; saved across recreation so onCreate can request a
     * fresh playlist load, and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The text is stored even when the view is missing, so it can still be restored after
     * recreation.
     */
    private void showTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    /**
     * Moves the local playlist cursor to the index, then, if the adapter has an item there and the
     * service is bound, hands the playlist to the service and starts it with a play action
     * carrying TRACK_INDEX. Nothing is sent when the service is not yet connected.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // recyclerView is set in onCreate, so it is not null here.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            // Player type 1 with auto-play off is what every play path in this class sets.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev230101.app279721.extra.TRACK_INDEX", index);
            // startService delivers the play command even while the binding is still being made.
            startService(intent);
            // The title view is looked up again the next time a title is shown.
            titleView = null;
            // Binds only if no connection exists yet, marking it as starting so onStart does not
            // bind a second time.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    /**
     * Checks in order that storage is writable, a playlist exists, the index is valid, the item is
     * not a live stream and, for ringtones only, that the device is a phone; each failure shows a
     * toast. On success SetRingtoneService receives the item, the playlist folder and the sound
     * type.
     */
    private void setAsSystemSound(int itemIndex, int type) {
        if (Audio30767.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid index leaves the item null and falls through to the "could not get
                // selected item" toast.
                if (playlist.isValidIndex(itemIndex))
                    audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    if (audioItem.source.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds skip this check and can be set on devices
                        // with no phone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The playlist folder goes along so the service can find files stored relative
                    // to it.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev230101.app279721.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev230101.app279721.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev230101.app279721.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        // Maps the sound type to its display name; the callers here pass only the three
        // RingtoneManager types.
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }
    /**
     * Returns "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return ("Soundboard").toLowerCase() + "_event";
    }
    /**
     * Last non-white toolbar swatch colour, set by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Asks the playlist manager to rebuild the playlist from the four track arrays and save it
     * afterwards to the JSON file. The manager first receives a playlist carrying this screen's
     * id, origin, modes and owner, and must have it before the intent is sent. The answer comes
     * back as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev230101.app279721.Audio30767.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio30767_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio30767/playlist_0";
        builder.origin = Playlist.Origin.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.owner = getClass().getName();
        // The same id, origin and owner as the playlist built from resources in onCreate.
        Audio30767_PlaylistManager.setCurrentPlaylist(builder.build());
        // Resource ids, not the arrays, are sent; the manager reads the arrays itself.
        intent.putExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.FILES_RES_ID", R.array.Audio30767_track_files);
        intent.putExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio30767_track_titles);
        intent.putExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio30767_track_descriptions);
        intent.putExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio30767_track_types);
        intent.putExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.FILENAME", "Audio30767_playlist.json");
        // The manager is asked to save the playlist once expanded.
        intent.putExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Scrolls to the index that saveListPosition stored in this activity's private preferences; 0
     * when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, under "listIndex";
     * commit writes it synchronously before the screen goes away.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }
    /**
     * True only when the service is bound and its playlist matches this screen's one.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    /**
     * Puts the playlist into the list, creating the adapter the first time and reusing it
     * afterwards, then restores the scroll position. With the service bound, a pending auto-play
     * track takes precedence and is consumed; otherwise track 0 plays only when autoPlayOnConnect
     * is set. In both cases play starts only when the service reports started, or paused on a
     * different playlist. Example: autoPlayTrack 3 and the service started gives playTrack(3) and
     * resets autoPlayTrack to -1.
     */
    private void bindPlaylistToList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // The saved row is reapplied after each new playlist.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // The pending track is cleared even when the service state does not allow playing it.
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStarted() || (audioService.isPaused() && !playlistsMatch))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // Nothing is scheduled to start, so the service is left alone.
                if (!autoPlayOnConnect)
                    return;
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStarted() || (audioService.isPaused() && !playlistsMatch))
                    playTrack(0);
            }
            // Cleared after the first attempt so a later reload does not start playback again.
            autoPlayOnConnect = false;
        }
    }
    /**
     * The saved preference wins; the playlist, the service and OFF are tried in that order only
     * when savedRepeatMode gives null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    /**
     * Reads the mode name stored under "REPEAT_MODE" in the preference file named in the call,
     * defaulting to OFF; a stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException. setRepeatMode writes the same file and key.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev230101.app279721.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }
    /**
     * Returns SEQUENTIAL; onClick, the playlist receiver and both playlist builders take their
     * shuffle mode from here.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    /**
     * Applies the mode to the service and the playlist, stores it for savedRepeatMode, and shows
     * the message in the shared toast when one is given; the options menu passes null, so no toast
     * appears there.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        // Stored under the same file and key that savedRepeatMode reads.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev230101.app279721.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * progressWhenReady so onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        boolean waitUntilReady = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            waitUntilReady = false;
        }
        progressWhenReady = waitUntilReady;
    }
    /**
     * Clears progressWhenReady too, so a menu built later does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }
    /**
     * The manager reads the playlist from its static slot, so it is set before the SAVE intent is
     * sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev230101.app279721.Audio30767.PlaylistManager.action.SAVE", null, this, Audio30767_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.FILENAME", "Audio30767_playlist.json");
        Audio30767_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * True when the URL is non-null and differs from lastBadHtml; a null URL gives false. Example:
     * lastBadHtml null and any non-null URL gives true.
     */
    private boolean hasNewBadHtml(String url) {
        boolean hasNew = false;
        if (url != null) {
            hasNew = !url.equals(lastBadHtml);
        }
        return hasNew;
    }
    /**
     * On connect the service gets this screen's playlist when it has none or an empty one. When
     * both playlists match, the screen adopts the service's instance and points the adapter at it,
     * so index and state changes are seen on both sides. A different, non-empty service playlist
     * is left untouched. Afterwards a pending auto-play track, or track 0 if autoPlayOnConnect is
     * set, is started.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; the cast relies on the bound service
            // being an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as no playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    // From here on both the screen and the service share one Playlist object.
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // The pending track wins over autoPlayOnConnect and both flags are cleared before
                // returning.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnConnect = false;
                    return;
                }
                if (autoPlayOnConnect) {
                    playTrack(0);
                    autoPlayOnConnect = false;
                }
            }
        }
        @Override public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    // Hands the newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newList) {
        // Compares the screen's playlist with the service's one, field by field unless they are
        // the same object. If they are equal, the new list takes the service's current index
        // unchanged. If not, the service's list must match the new one or the method returns
        // without changing the service. The current index is then found in the new list so the
        // playing track stays selected.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no playlist in the service, the new list is handed over as it is.
            if (servicePlaylist != null) {
                Playlist.reset();
                Playlist current = playlist;
                boolean same;
                if (current != servicePlaylist) {
                    same = current != null
                            && ObjectUtils.equal(servicePlaylist.origin, current.origin)
                            && ObjectUtils.equal(servicePlaylist.id, current.id)
                            && ObjectUtils.equal(servicePlaylist.owner, current.owner)
                            && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.history, current.history)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.name, current.name);
                }
                else {
                    same = true;
                }
                if (!same) {
                    // A playlist that does not match the service's one is never pushed into the
                    // service here.
                    if (!servicePlaylist.matches(newList))
                        return;
                    // The service's index is kept when its item is the one being played; otherwise
                    // the playing item is searched for in the new list. Example: index -1 with the
                    // playing item equal to new item 2 gives index 2.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (currentItem != null) {
                            // First search by item equality.
                            if (newList.items != null) {
                                int count = newList.items.size();
                                for (int i = 0; i < count; i++) {
                                    if (currentItem.equals(newList.items.get(i))) {
                                        currentIndex = i;
                                        break;
                                    }
                                }
                            }
                            // Second search by URL, ignoring case, when no equal item was found.
                            if (currentIndex == -1) {
                                String fullUrl = currentItem.url;
                                if (newList.items != null && fullUrl != null) {
                                    int count = newList.items.size();
                                    for (int i = 0; i < count; i++) {
                                        if (fullUrl.equalsIgnoreCase(newList.items.get(i).url)) {
                                            currentIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index not found in the new list leaves its current index as it was.
                    if (newList.isValidIndex(currentIndex))
                        newList.setCurrentIndex(currentIndex);
                }
                else {
                    // The same playlist takes the service's index as it is.
                    newList.currentIndex = audioService.getCurrentIndex();
                }
            }
            // Player type 1 matches every other path that hands a playlist to the service.
            audioService.setPlaylist(newList);
            audioService.playerType = 1;
        }
    }
    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace the screen's
     * one, take the current repeat and shuffle modes, are synced into the service and bound to the
     * list; a loaded one is also saved. A missing saved playlist triggers an expand, and an expand
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app279721.Audio30767.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoPlay = false;
                // Decided against the old playlist before it is replaced: the service gets the new
                // list when it has none or was playing the old one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    autoPlay = true;
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newList = Audio30767_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // The modes are applied after the swap so a loaded file cannot override the
                    // user's current choice.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync runs before binding, so the list shows the index the service is on.
                    syncServicePlaylist(playlist);
                    bindPlaylistToList();
                    savePlaylist();
                    // Pushes the playlist even when syncServicePlaylist returned early because the
                    // playlists did not match.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.mivorio.dev230101.app279721.Audio30767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev230101.app279721.Audio30767.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    autoPlay = true;
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newList = Audio30767_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    bindPlaylistToList();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Stopped even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev230101.app279721.Audio30767.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev230101.app279721.Audio30767.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status text must be a PlaylistStatus constant name, or valueOf throws; only
                // ERROR_EXPANDING has an effect.
                String status = intent.getStringExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
    /**
     * Asks the manager to load the saved JSON playlist no older than maxAge milliseconds; a
     * maximum age of 0 asks for a fresh reload. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev230101.app279721.Audio30767.PlaylistManager.action.LOAD", null, this, Audio30767_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.FILENAME", "Audio30767_playlist.json");
        intent.putExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Updates the list, the seek bar, the time and the title from the audio service's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so this screen never shows a foreign
            // track's state.
            if (!isPlaylistPlaying())
                return;
            if ("com.mivorio.dev230101.app279721.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev230101.app279721.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position defaults to 0 when the extra is missing and is shown as text
                    // through TimeFormatter.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev230101.app279721.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev230101.app279721.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev230101.app279721.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev230101.app279721.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text and are kept in statusText.
                String message = intent.getStringExtra("com.mivorio.dev230101.app279721.extra.ERROR_MESSAGE");
                if (message != null) {
                    showTrackTitle(message);
                }
            }
        }
    }
    /**
     * Polls the service position and shows it on the seek bar and as text, rescheduling itself
     * every 1000 ms on the seek bar while the service plays. A position of -1 sets the bar to -1
     * and shows "0:00"; once playback stops, the chain ends until it is posted again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            // Without a seek bar nothing is updated and nothing is rescheduled.
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(currentPosition);
                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Sends the transport buttons' commands to the audio service, moves the local cursor when the
     * service plays another list, and cycles the repeat mode.
     */
    @Override public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts at its current index, or index 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev230101.app279721.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev230101.app279721.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list, the service moves; otherwise only the local
                // cursor moves and the list is redrawn.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // MANUAL marks the step as user-driven for the playlist's advance logic.
                        playlist.advance(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String mesg = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String mesg = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then one track, then all tracks, then OFF again, with a toast for
                // each step.
                switch (currentRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    /**
     * A negative index from the adapter is ignored.
     */
    @Override public void onTrackClicked(int index) {
        if (index < 0)
            return;
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Fills the long-press menu. The group id encodes the action (1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id carries the track index, which onContextItemSelected reads
     * back. The ringtone entry appears only on phones.
     */
    @Override public void populateItemMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Matches the telephony check in setAsSystemSound, so the entry is not offered where
            // it would fail.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * The item id is the track index and the group id the action, as set in populateItemMenu;
     * unknown groups and the id -1 go to the base class. Groups 1 to 3 first need permission to
     * write system settings, then storage permission. Handled groups return true even when their
     * guards let nothing happen.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        int group = item.getGroupId();
        switch (group) {
            case 1:
                if (ringtoneAllowed) {
                    // The write-settings step comes first; requestWriteSettings resumes through
                    // onActivityResult.
                    if (canWriteSettings())
                        applySoundWithPermission(1, index);
                    else
                        requestWriteSettings(1, index);
                }
                break;
            case 2:
                if (notificationAllowed)
                    if (canWriteSettings())
                        applySoundWithPermission(2, index);
                    else
                        requestWriteSettings(2, index);
                break;
            case 3:
                if (alarmAllowed)
                    if (canWriteSettings())
                        applySoundWithPermission(3, index);
                    else
                        requestWriteSettings(3, index);
                break;
            case 4:
                // Builds a plain-text share intent from describeTrack, falling back to the app
                // label.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = describeTrack(audioItem);
                            // Falls back to the app label when the description is empty.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppLabel.get(this, activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Stores the track and shows the progress dialog; onPrepareDialog then starts the
            // metadata fetch for pendingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Pauses only when the service plays this list and the index can play; the index only
            // gates the command, which acts on whatever the service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(index)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Both groups start the chosen track.
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(index)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Rewinds a track: when the service plays this list it is reset and the cached
            // progress is set to 0; otherwise only the cached progress is zeroed. The list is
            // redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(index)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.urlAt(index), 0);
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        // Progress is keyed by the track URL in the cache service.
                        audioCacheService.setItemProgress(playlist.urlAt(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only cacheable, non-stream items are downloaded; without a bound cache
                    // service the DOWNLOAD intent starts it, with auto-play off.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isStream()) {
                        if (audioCacheService != null)
                            audioCacheService.downloadItem(audioItem.url);
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev230101.app279721.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev230101.app279721.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev230101.app279721.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteItem(audioItem.url);
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev230101.app279721.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev230101.app279721.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Needs the bound cache service to read the status; only QUEUED or DOWNLOADING entries
            // get a CANCEL sent to the downloader.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String url = audioItem.url;
                        if (cacheService.cacheMap != null && url != null && url.length() > 0) {
                            CacheItem.Status status = cacheService.cacheMap.getStatus(url);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                // The request carries the URL, the current time and the cache file
                                // name, so the downloader can update the right cache file.
                                Intent cancelIntent = new Intent("com.mivorio.dev230101.app279721.FileDownloader.action.CANCEL", null,
                                        cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.dev230101.app279721.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.mivorio.dev230101.app279721.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.dev230101.app279721.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Downloads a track and plays it when done. A PLAY intent for the audio service holds
            // the index, player type, playlist id, manager prefix, title and a pending intent that
            // reloads the saved playlist; it is wrapped in a pending intent and handed to the
            // cache download.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isStream()) {
                        // A fresh request code for each pending intent keeps it from being merged
                        // with an earlier one that has the same target.
                        int notificationId = NotificationIdGenerator.next();
                        Playlist podcastList = playlist;
                        String podcastTitle = audioItem.title;
                        // The action string is given literally here, while other play paths use
                        // audioService.getPlayAction().
                        Intent intent = new Intent("com.mivorio.dev230101.app279721.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev230101.app279721.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev230101.app279721.extra.PLAYER_TYPE", 1);
                        if (podcastList != null)
                            intent.putExtra("com.mivorio.dev230101.app279721.extra.PLAYLIST_ID", podcastList.id);
                        intent.putExtra("com.mivorio.dev230101.app279721.extra.PLAYLIST_MANAGER_PREFIX", Audio30767_PlaylistManager.getPrefix());
                        if (podcastTitle != null && !podcastTitle.isEmpty())
                            intent.putExtra("com.mivorio.dev230101.app279721.extra.TITLE", podcastTitle);
                        // The reload intent lets the service restore this playlist from its file
                        // before playing, even if the screen is gone.
                        Intent loadPodcastIntent = Audio30767_PlaylistManager.createLoadIntent(this, "Audio30767_playlist.json");
                        // Gets its own request code so it does not collide with the play pending
                        // intent below.
                        intent.putExtra("com.mivorio.dev230101.app279721.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIdGenerator.next(), loadPodcastIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, intent, 0);
                        if (pendingIntent != null) {
                            // AUTOPLAY true with the pending intent makes the download start
                            // playback when done.
                            if (audioCacheService != null)
                                audioCacheService.enqueueDownload(audioItem.url, false, true, pendingIntent);
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev230101.app279721.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev230101.app279721.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev230101.app279721.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev230101.app279721.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            // Shown when no pending intent could be created for the audio service.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    /**
     * Sets up the list, finds this screen's index, restores dialog and menu state, reads an
     * auto-play track, then either asks the manager for the saved playlist or builds one from
     * resources. If the manager is already loading or expanding, the result arrives later by
     * broadcast.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio30767_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // An entry matches when the package name, a dot and the entry equal this class's full
        // name.
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packageName = getPackageName() + ".";
            int matchIndex = -1;
            for (int i = 0, count = activityClasses.length; i < count; i++) {
                String activityClass = packageName + activityClasses[i];
                if (className.equals(activityClass)) {
                    matchIndex = i;
                    break;
                }
            }
            activityIndex = matchIndex;
        }
        boolean attachedToTask = false;
        // Restores the info dialog texts and menu flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A metadata fetch was in progress when the screen was destroyed.
            if (pendingTrackItem != null)
                attachedToTask = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Re-shows a saved status text, such as an error message, in the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                showTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Playback starts on connect only for an explicit AutoPlayTrack.
        autoPlayOnConnect = false;
        // The manager is idle, so this screen decides what to load itself.
        if (!Audio30767_PlaylistManager.isLoadingOrExpanding(this)) {
            // A saved playlist means the list can be loaded and refreshed, which needs the refresh
            // menu item.
            this.playlistExpandable = Playlist.isSaved(this);
            if (this.playlistExpandable) {
                needRefreshAction = true;
                // A pending track-info request or an open info dialog forces a maximum age of 0,
                // so the saved playlist is reloaded fresh. Otherwise a copy up to a day old is
                // accepted.
                loadPlaylist(showingTrackInfo || attachedToTask ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // No saved playlist: the list is built straight from the four track arrays and
                // shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio30767/playlist_0";
                builder.loadMode = Playlist.Builder.LoadMode.FROM_RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio30767_track_files), resources.getStringArray(R.array.Audio30767_track_titles),
                        resources.getStringArray(R.array.Audio30767_track_descriptions), resources.getStringArray(R.array.Audio30767_track_types));
                builder.origin = Playlist.Origin.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.owner = getClass().getName();
                playlist = builder.build();
                bindPlaylistToList();
            }
        }
        else {
            // A recreated screen already restored these flags from its saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isSaved(this);
                needRefreshAction = playlistExpandable;
            }
            // Shows progress for an expand that was already running.
            if (Audio30767_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Stored for onPause's rotation check.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            startRotation = display.getRotation();
    }
    /**
     * Metadata task in flight, so it can be cancelled from the progress dialog or onDestroy.
     */
    MetadataTask infoTask;
    /**
     * Builds the info dialog from its layout and the cancellable progress dialog; the texts are
     * filled later in onPrepareDialog.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                View layoutView = layoutInflater.inflate(R.layout.audio_track_info, null);
                // Kept so onPrepareDialog can fill the view and onSaveInstanceState can read its
                // scroll offset.
                trackInfoView = layoutView;
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(layoutView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both ways of closing clear the flag, so the dialog is not reopened
                            // after recreation.
                            @Override public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch with interruption and removes the dialog; with no
                // task running, nothing happens here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * Fills the info layout from the trackInfo fields, showing a section's heading, divider line
     * and text only when its text is non-empty, and starts the metadata fetch when the progress
     * dialog is shown.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The views are filled only when the dialog is meant to be showing and a layout
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable so it runs after
                            // the text has been laid out.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Starts the right metadata fetch for the pending track: a stream task for
                // streams, an asset task for local files and a file task otherwise. Each listener
                // shows the info dialog on completion, even with an exception, and removes the
                // progress dialog on cancel.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.source.isStream()) {
                        // A stream is fetched only when its URL differs from lastBadHtml;
                        // otherwise the dialog opens at once with empty metadata.
                        if (hasNewBadHtml(trackItem.url)) {
                            // Kept in the field while the task runs, so it is saved if the screen
                            // is recreated.
                            pendingTrackItem = trackItem;
                            AsyncTaskListener<TrackMetadata> listener = new AsyncTaskListener<TrackMetadata>() {
                                @Override public void onComplete(TrackMetadata result, Exception e) {
                                    infoTask = null;
                                    pendingTrackItem = null;
                                    showTrackInfo(trackItem, result);
                                }
                                @Override public void onCancelled() {
                                    infoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            };
                            // The task is stored before execute so a cancel from the dialog can
                            // reach it.
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[] { trackItem.url });
                        }
                        else {
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackItem = trackItem;
                        AsyncTaskListener<TrackMetadata> listener = new AsyncTaskListener<TrackMetadata>() {
                            @Override public void onComplete(TrackMetadata result, Exception e) {
                                infoTask = null;
                                pendingTrackItem = null;
                                showTrackInfo(trackItem, result);
                            }
                            @Override public void onCancelled() {
                                infoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        };
                        // Local tracks are read from the app's assets through a file descriptor.
                        if (trackItem.isLocal()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            infoTask = assetTask;
                            try {
                                String filename = trackItem.url;
                                // Local asset paths are relative to the playlist folder when one
                                // is set.
                                // The saved playlist may still be loading after a recreation.
                                String folder = playlist != null ? playlist.folder : null;
                                // An empty folder string counts as no folder.
                                if (folder != null && !"".equals(folder))
                                    filename = folder + "/" + filename;
                                // openFd throws IOException for a missing asset or one stored
                                // compressed, which lands in the catch below.
                                AssetFileDescriptor assetDescr = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[] { assetDescr });
                            }
                            catch (IOException e) {
                                // The failure shows the info dialog with empty metadata instead of
                                // leaving the progress dialog open.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            showTrackInfo(trackItem, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            infoTask = fileTask;
                            fileTask.execute(new String[] { trackItem.url });
                        }
                    }
                }
                else {
                    // No track is pending, for example after a recreation, so the progress dialog
                    // is removed in a posted runnable after this preparation returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }
    /**
     * Inflates the menu, then keeps the share item as an always-visible icon or removes it, and
     * keeps the refresh item only when needRefreshAction is set. A refresh animation asked for
     * earlier starts now that the item exists.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // setShowAsAction and the icon change are applied only when the share item exists in the
        // inflated menu.
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The item is kept for startRefreshAnimation and stopRefreshAnimation.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and the menu with false as its extra argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    /**
     * Ticks the repeat submenu item for the current mode, with OFF as the default.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                // Each mode checks its own item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatModeSubMenu.findItem(menuItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Handles the menu items; items not marked handled go to the base class, and the result is
     * true if either side handled the item.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always shows the "no current track" toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is saved before the reload, since bindPlaylistToList
                // restores it afterwards.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            // Prefers the service's track title unless it equals the "no track" text, then adds
            // the current URL after a space; without a track in the service it describes the
            // playlist's current item, and an empty text falls back to the app label.
            case R.id.share:
                handled = true;
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getTrackTitle();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Only used when the playlist has a current index.
                    nowPlaying = describeTrack(playlist.getCurrent());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppLabel.get(this, activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
        }
        // The base class is asked only for items not handled above.
        boolean baseHandled = false;
        if (!handled)
            baseHandled = super.onOptionsItemSelected(item);
        return handled || baseHandled;
    }
    /**
     * Stops playback when the user leaves the screen, for example with the Home button, unless the
     * screen is being kept for a configuration change.
     */
    @Override protected void onUserLeaveHint() {
        if (audioService != null && !configRetained) {
            if (audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
    }
    @Override public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Saves the pending metadata track, the info dialog texts and scroll offset, the menu flags
     * and the status text, all restored in onCreate.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only written when a fetch is pending, so onCreate reads null otherwise.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the key is not written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Runs when the screen is kept for a configuration change, and stops onUserLeaveHint and
     * onDestroy from stopping playback.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * A screen with a saved playlist refreshes its ad and reloads according to the manager status:
     * EXPANDED rebuilds from the resources, SAVED loads a copy up to a day old, and other statuses
     * do nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio30767_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    /**
     * Binds the soundboard service unless a bind is already made or pending, binds the cache
     * service unless already connected, and registers each receiver once; onStop undoes each of
     * these.
     */
    @Override public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
        // The START action and player type 1 tell the service which player this screen uses.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev230101.app279721.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev230101.app279721.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // The null check stops a second registration when onStart runs without an onStop in
        // between.
        if (audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev230101.app279721.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.mivorio.dev230101.app279721.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.mivorio.dev230101.app279721.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev230101.app279721.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev230101.app279721.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
        }
        // Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev230101.app279721.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev230101.app279721.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        // Listens for all five playlist manager results, including saves that need no action.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev230101.app279721.Audio30767.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev230101.app279721.Audio30767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev230101.app279721.Audio30767.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev230101.app279721.Audio30767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev230101.app279721.Audio30767.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
    }
    @Override public void onResume() {
        super.onResume();
    }
    /**
     * Stops playback when the screen is paused while the rotation is still the one from onCreate;
     * a changed rotation means the screen is being recreated, so the track keeps playing. Example:
     * started at rotation 0 and now at 1, so the track continues. It then saves the list position
     * and clears configRetained.
     */
    @Override public void onPause() {
        super.onPause();
        if (audioService != null) {
            if (audioService.isPlaying()) {
                WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    // Compared with the rotation from onCreate, not the previous pause.
                    boolean isRotating = startRotation != rotation;
                    if (!isRotating) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }
        saveListPosition();
        configRetained = false;
    }
    /**
     * Stops playback unless the screen is kept for a configuration change, cancels any metadata
     * fetch with interruption and drops the pending track and the service reference.
     */
    @Override public void onDestroy() {
        if (audioService != null && !configRetained) {
            if (audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache sync
     * task, unbinds both services, unregisters the receivers and clears cached views.
     */
    @Override public void onStop() {
        super.onStop();
        // Only screens with a saved playlist are saved again.
        if (playlistExpandable) {
            if (!Audio30767_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The task holds a reference to this activity, so it is cancelled here.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind that was requested but has not connected yet is dropped as well, so that onStart
        // binds again.
        if (serviceBound || serviceStarting) {
            // Both flags are cleared so onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // onStart binds the cache service each time, connected or not yet.
        unbindService(cacheConnection);
        cacheBound = false;
        // Each receiver is unregistered and set to null so onStart registers a new one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views looked up lazily are dropped so they are looked up again after restart.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    /**
     * Loads the ad into the content ad layout when the base class asks for a delayed load.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    /**
     * Sets the layout this screen's views come from.
     */
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The same array onCreate searches to find activityIndex.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Asks the shared checker whether a parent screen can be reached, with the key "material".
     */
    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Fixed type name passed to the base class for analytics.
     */
    @Override protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * The screen title string is used as the analytics title.
     */
    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio30767_activity_title);
    }
    @Override protected boolean isToolbarEnabled() {
        return true;
    }
    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * White swatches are ignored, so toolbarColor keeps its previous value.
     */
    @Override protected void onToolbarSwatchReady(int argb, int bodyTextId) {
        if (argb != Color.WHITE) {
            toolbarColor = argb;
        }
    }

    /**
     * Request code 50 returns from the write-settings screen: if the permission is now held and an
     * action is pending, the storage permission step runs next; otherwise the pending pair is
     * cleared. Every result is also passed to the base class.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // The user may come back without granting, so the permission is checked again
                // rather than read from resultCode.
                if (canWriteSettings()) {
                    // Both pending values must be set; -1 means the action was already cleared.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        applySoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Requests 1, 2 and 3 map to the ringtone, notification and alarm sound types. The pending
     * values are cleared afterwards whatever the outcome.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The stored pendingItemIndex gives the track, since the permission result itself carries
        // only the request code.
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, and it is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to the base class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
}
