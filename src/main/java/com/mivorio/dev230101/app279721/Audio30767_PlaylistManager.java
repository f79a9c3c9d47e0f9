/*
 * Runs playlist load, expand and save requests one queued intent at a time on the IntentService
 * worker thread, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll it with readStatus and the is... helpers. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which the expand and save actions then read, so those actions need it
 * set first by a load, an expand or setCurrentPlaylist. Cancel intents skip the queue:
 * onStartCommand flags the in-progress file or expander as cancelled and stops the service, and
 * onHandleIntent checks those flags after the work returns.
 */
package com.mivorio.dev230101.app279721;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio30767_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev230101.app279721.Audio30767.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev230101.app279721.Audio30767.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev230101.app279721.Audio30767.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev230101.app279721.Audio30767.PlaylistManager.action.CANCEL";

    /**
     * Assigned in onCreate, which the framework runs before any onHandleIntent, so every broadcast
     * helper can use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * setStatus keeps it equal to the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the file object of the latest load or save, so main-thread code in onStartCommand and
     * onDestroy can set its state to CANCELLED while the worker is still using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND
     * checks it before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives a service instance, since an IntentService stops itself once
     * its queue is empty; the package-level getter and setter share it with other classes.
     */
    private static Playlist currentPlaylist;

    public Audio30767_PlaylistManager() {
        super("Audio30767_PlaylistManager");
    }

    /*
    Function:
        Determines the current status of the current playlist operation.  Can be loading, expanding, etc.
    Returns:
        The current status of the current playlist operation.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Starts at UNKNOWN, so a missing preferences file or missing key reads as UNKNOWN; the
        // stored value is the enum name written by saveStatus under the same preferences name, so
        // valueOf restores it.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev230101.app279721.Audio30767.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        // Same text as the shared preferences name plus a trailing dot, and the start of every
        // action string here; the extra keys leave out the Audio30767 part, so they do not start
        // with it.
        return "com.mivorio.dev230101.app279721.Audio30767.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*
    Function:
        Returns whether the current operation is loading or expanding the playlist file.
    Returns:
        True if the playlist is loading or expanding.  False otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the status once, so both comparisons test the same value even if the service
        // changes it meanwhile.
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /*
    Function:
        Returns whether the current operation is expanding the playlist file.
    Returns:
        True if the playlist file is expanding.  False otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /*
    Function:
        Returns whether the current operation is saving or expanding the playlist file.
    Returns:
        True if the playlist file is saving or expanding.  False otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /*
    Function:
        Creates an Intent to request this service to load a playlist.
        You should call this with context.startService().
    Input:
        context - context to be used with the new intent
        playlistName - name of the playlist to load
    Returns:
        Returns the new intent to request the service to load a playlist, with no maximum age.
     */
    static Intent createLoadIntent(Context context, String playlistName) {
        // The component class makes this an explicit intent that reaches only this service, and
        // the explicit 0 replaces the one-day default that onHandleIntent applies when the extra
        // is absent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio30767_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.FILENAME", playlistName);
        intent.putExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Updates the field and the persisted copy together; because saveStatus uses commit, which
     * writes synchronously, a receiver that calls readStatus on a broadcast sent right afterwards
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * The only caller, setStatus, always passes the key STATUS, the key readStatus looks up.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev230101.app279721.Audio30767.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name so receivers can tell which failure happened, so callers call
     * setStatus first; a null name or id is left out of the intent rather than sent as null.
     */
    private void broadcastError(String playlistName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279721.Audio30767.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.STATUS", status.name());
        if (playlistName != null) {
            intent.putExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.FILENAME", playlistName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the load ends uncancelled, is not FAILED and the file is young
     * enough; otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND, and a
     * cancelled load leaves status at LOADING for onHandleIntent to handle.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before loading starts, so a cancel arriving during load changes the
        // state of this very object.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before the load, so the time the load takes does not count towards the
                // file's age.
                long time = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if (!playlistFile.isCancelled()) {
                    // A FAILED load sets ERROR_LOADING and returns null, so the caller sends
                    // PLAYLIST_NOT_LOADED with that status.
                    if (playlistFile.state != Playlist.PlaylistFile.LoadState.FAILED) {
                        // For example, with the one-day maxAge of 86,400,000 ms, a file saved two
                        // hours ago gives 7,200,000 and is FRESH, while one saved two days ago
                        // gives 172,800,000 and is STALE; a savedTime later than now gives a
                        // negative difference, which is STALE unless maxAge is 0 or less.
                        long difference = time - playlistFile.savedTime;
                        if ((maxAge <= 0) || ((difference >= 0) && (difference <= maxAge))) {
                            playlist = new Playlist(playlistFile, this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.setLoadedPlaylist(playlist);
                        }
                        else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastSaved(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279721.Audio30767.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.FILENAME", playlistFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING without creating a
     * file object.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else {
            // While the status is SAVING, onDestroy leaves playlistFile's state alone, so a save
            // is not marked cancelled when the service is destroyed.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /*
    Function:
        Called whenever the Android system creates this service.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Keep a reference to the local broadcast manager for sending broadcast intents:
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
    Function:
        Called whenever the Android system destroys this service.
     */
    @Override
    public void onDestroy() {
        // Unless saving, mark a load that has not finished as cancelled:
        if (status != PlaylistStatus.SAVING) {
            // The state change is seen by a load still running on the worker thread, which ends up
            // reporting CANCELLED_LOADING.
            if ((playlistFile != null) && ((playlistFile.state == Playlist.PlaylistFile.LoadState.NOT_STARTED) || (playlistFile.state == Playlist.PlaylistFile.LoadState.IN_PROGRESS))) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the current status, including during the save that
        // can follow an expand.
        if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.ExpandState.NOT_STARTED) || (expander.state ==
            Playlist.PlaylistExpander.ExpandState.IN_PROGRESS))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time; a null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before reading the extras, so isLoadingOrExpanding reports true for the
                // whole request, including the early-error path.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.FILENAME");
                // An intent without this extra gets a maximum age of one day; intents from
                // createLoadIntent carry 0, which accepts a file of any age.
                final long maxAge = intent.getLongExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);
                // A missing name reaches broadcastError as null, so the ERROR broadcast then
                // carries no file name.
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    Playlist pList = loadPlaylist(fileName, maxAge);
                    // If cancelled while loading or expanding:
                    if (cancelled || ((playlistFile != null) && (playlistFile.isCancelled())) ||
                        ((expander != null) && (expander.isCancelled()))) {
                        // Checked after loadPlaylist returns, so a cancel that arrives after a
                        // successful load still reports CANCELLED_LOADING and replaces the FRESH
                        // status.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (pList != null) {
                        Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction("com.mivorio.dev230101.app279721.Audio30767.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast is sent, so receivers can already fetch the
                        // playlist through getCurrentPlaylist.
                        currentPlaylist = pList;
                        playlistLoaded.putExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.FILENAME", fileName);
                        playlistLoaded.putExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.PLAYLIST_ID", pList.id);
                        broadcastManager.sendBroadcast(playlistLoaded);
                    }
                    else {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction("com.mivorio.dev230101.app279721.Audio30767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoaded.putExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.STATUS", status.name());
                        notLoaded.putExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(notLoaded);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local once, so the whole request works on one playlist even if
                // currentPlaylist is replaced meanwhile.
                Playlist current = currentPlaylist;

                if (current != null) {
                    Playlist pList = null;
                    String playlistId = current.id;
                    // Each id must name a string-array resource; with the default 0 no resource is
                    // named, and getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistName = intent.getStringExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.FILENAME");
                    // Since "".equals(null) is false, a missing name still allows saving, and
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(playlistName)) &&
                        intent.getBooleanExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel received before this request ran stops it before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    }
                    else if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                String[] desiredFiles =
                                    res.getStringArray(filesResId);
                                String[] desiredTitles =
                                    res.getStringArray(titlesResId);
                                String[] desiredDescriptions =
                                    res.getStringArray(descriptionsResId);
                                String[] desiredTrackTypes =
                                    res.getStringArray(trackTypesResId);

                                // Copy properties from the current playlist into the expander object:
                                expander.autoPlay = current.autoPlay;
                                expander.shuffle = current.shuffle;
                                expander.repeat = current.repeat;
                                expander.continuous = current.continuous;

                                pList = expander.expand(desiredFiles, desiredTitles, desiredDescriptions, desiredTrackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel during expansion wins over a built
                    // playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (pList != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service, currentPlaylist and the broadcast all get the expanded list.
                        AudioService.setExpandedPlaylist(pList);
                        if (pList != null) {
                            Intent playlistLoaded = new Intent();
                            playlistLoaded.setAction("com.mivorio.dev230101.app279721.Audio30767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pList;
                            playlistLoaded.putExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.PLAYLIST_ID", pList.id);
                            broadcastManager.sendBroadcast(playlistLoaded);
                        }

                        // The save runs on the same worker thread right away, so the status goes
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING, and PLAYLIST_SAVED follows
                        // PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(pList, playlistName);
                        }
                    }
                    else {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // There was no current playlist to expand, so there is neither a name nor an
                    // id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.mivorio.dev230101.app279721.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio30767_PlaylistManager.currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /*
    Function:
        This is called every time someone calls startService() to start this service.
        That includes the start intent always given when you start the service the first time.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as startService is called, before the intent waits in
        // the worker's queue, which is why cancelling happens here.
        if (intent != null) {
            // Cancel at once rather than when the queued intent is handled:
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which again cancels any file or expander still
                // marked NOT_STARTED or IN_PROGRESS.
                stopSelf();
            }
        }
        // The superclass queues every intent for onHandleIntent, CANCEL ones included, which then
        // reach its empty branch.
        return super.onStartCommand(intent,flags,startId);
    }
}
