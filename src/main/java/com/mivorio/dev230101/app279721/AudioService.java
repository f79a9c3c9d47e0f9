package com.mivorio.dev230101.app279721;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Plays the playlist it is handed through a MediaPlayer. Clients bind to it to hand it a playlist
 * and read its state, and start it with the play, pause, stop, previous and next actions
 * (getPlayAction() and the rest, under getPrefix()). Each start command is queued and run on the
 * main thread as a step of its own (ProcessActionRunnable calls process), in the order the
 * commands came.
 * Changes are reported through local broadcasts: STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED and ERROR.
 */
public class AudioService extends Service {
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev230101.app279721.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev230101.app279721.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev230101.app279721.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev230101.app279721.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev230101.app279721.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev230101.app279721.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.mivorio.dev230101.app279721.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev230101.app279721.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app279721.extra.ERROR_MESSAGE";
    /** The playlist id that a playlist manager puts on its PLAYLIST_LOADED broadcast. */
    private static final String EXTRA_MANAGER_PLAYLIST_ID = "com.mivorio.dev230101.app279721.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev230101.app279721.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev230101.app279721.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev230101.app279721.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev230101.app279721.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev230101.app279721.broadcast.ERROR";

    /**
     * What the service is doing; its name is the STATE extra of STATE_CHANGED. STARTED: up with no
     * track (the first state, and the one reset() returns to). PREPARING: a track is loading and
     * starts when ready. PLAYING and PAUSED: a track is playing or paused. STOPPED: a track was
     * stopped, or the playlist ended. ERROR: the last track could not be opened or played.
     */
    private enum State { STARTED, PREPARING, PLAYING, PAUSED, STOPPED, ERROR }

    /**
     * The playlists that playlist managers loaded or expanded last, kept for a later PLAY that
     * names a playlist the service does not hold. Written from the managers' worker threads.
     */
    private static volatile Playlist loadedPlaylist;
    private static volatile Playlist expandedPlaylist;

    /** Sent with every STATE_CHANGED; clients set it to tell which player they drive. */
    int playerType = 1;

    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    private final ArrayDeque<Command> commands = new ArrayDeque<>();
    /** The most recent start id, so the service stops itself only when no newer start came. */
    private int lastStartId = -1;

    /** State and track are read from other threads (the screen's cache sync task), so volatile. */
    private volatile State state = State.STARTED;
    /**
     * A bound client may replace the playlist while commands run; methods read it into a local
     * where a second read could differ.
     */
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private boolean autoPlay;

    private MediaPlayer player;
    private boolean prepared;

    /** A PLAY that waits for its playlist to be loaded, with the receiver that waits for it. */
    private Command pendingPlay;
    /**
     * Non-null exactly while pendingPlay waits; stopWaiting clears both together.
     */
    private PlaylistLoadReceiver loadReceiver;

    /**
     * One start command and the extras it came with, queued until process runs it.
     */
    private static final class Command {
        final String action;
        final int startId;
        int trackIndex = -1;
        int playerType = -1;
        String playlistId;
        String managerPrefix;
        String title;
        PendingIntent loadIntent;

        Command(String action, int startId) {
            this.action = action;
            this.startId = startId;
        }
    }

    /**
     * Receives the callbacks of one MediaPlayer. Callbacks from a player that has since been
     * replaced or released are ignored.
     */
    private final class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // A released or replaced player may still deliver a callback; the identity check drops
            // it.
            if (mediaPlayer == player)
                onPlayerPrepared();
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (mediaPlayer == player)
                onPlayerCompleted();
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            // Returning true marks the error as handled, so no completion callback follows it.
            if (mediaPlayer == player)
                fail(getString(R.string.playback_error_cannot_play, describe(currentItem), what, extra));
            // Returns true even for a stale player, so no completion callback follows any error.
            return true;
        }
    }

    /**
     * Waits for the playlist manager to answer the load that a waiting PLAY asked for.
     */
    private final class PlaylistLoadReceiver extends BroadcastReceiver {
        final String loadedAction;

        PlaylistLoadReceiver(String managerPrefix) {
            loadedAction = managerPrefix + "broadcast.PLAYLIST_LOADED";
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Command command = pendingPlay;
            // A broadcast reaching a receiver that has since been replaced or unregistered is
            // ignored.
            if (command == null || loadReceiver != this)
                return;
            if (loadedAction.equals(intent.getAction())) {
                // A load of another playlist by the same manager is not the one waited for.
                String loadedId = intent.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID);
                // A broadcast without an id is taken as the answer to the load waited for.
                if (loadedId != null && !loadedId.equals(command.playlistId))
                    return;
                // Unregisters the receiver before playing, so one answer starts at most one play.
                stopWaiting();
                // The manager hands over the playlist it loaded through setLoadedPlaylist or
                // setExpandedPlaylist before it broadcasts, so it is looked up by id.
                Playlist kept = findKeptPlaylist(command.playlistId);
                if (kept != null) {
                    playlist = kept;
                    play(command.trackIndex);
                }
                else {
                    sendError(getString(R.string.playback_error_playlist_not_loaded));
                }
            }
            else {
                // The only other action the filter lets through is PLAYLIST_NOT_LOADED.
                stopWaiting();
                sendError(getString(R.string.playback_error_playlist_not_loaded));
            }
        }
    }

    /**
     * Keeps the playlist a playlist manager has just loaded (called from its worker thread).
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Keeps the playlist a playlist manager has just expanded (called from its worker thread).
     */
    static void setExpandedPlaylist(Playlist playlist) {
        expandedPlaylist = playlist;
    }

    /**
     * The start of every action name of this service; subclasses that are players of their own
     * answer to their own prefix.
     */
    protected String getPrefix() {
        return "com.mivorio.dev230101.app279721.audio.";
    }

    public String getPlayAction() {
        return getPrefix() + "action.PLAY";
    }

    public String getPauseAction() {
        return getPrefix() + "action.PAUSE";
    }

    public String getStopAction() {
        return getPrefix() + "action.STOP";
    }

    public String getPrevAction() {
        return getPrefix() + "action.PREV";
    }

    public String getNextAction() {
        return getPrefix() + "action.NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Commands, player callbacks from this handler and the broadcasts all run on the main
        // thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Queues the command with its extras and posts the step that runs it; a restart without an
     * intent has nothing to do.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Updated even for an intent that is ignored, so an older command's stopIfIdle cannot stop
        // the service after a newer start.
        lastStartId = startId;
        if (intent != null && intent.getAction() != null) {
            Command command = new Command(intent.getAction(), startId);
            command.trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // -1 means the intent named no player type; process then keeps the current one.
            command.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, -1);
            command.playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            command.managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            command.title = intent.getStringExtra(EXTRA_TITLE);
            command.loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Queued and posted rather than run here, so commands run in arrival order, each as
            // its own main-thread step.
            post(command);
        }
        // Not restarted after being killed, so the null-intent case only guards.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Posted steps are dropped, so process never runs after the service is destroyed.
        handler.removeCallbacksAndMessages(null);
        commands.clear();
        stopWaiting();
        releasePlayer();
        super.onDestroy();
    }

    private void post(Command command) {
        commands.add(command);
        // Every queued command gets exactly one posted step, so the head of the queue is the
        // command the step is for.
        handler.post(new ProcessActionRunnable(this, command.action));
    }

    /**
     * Runs the next queued command, which carries this action; called with an action that was
     * not queued, it runs the action with no extras.
     */
    void process(String action) {
        Command command = commands.peek();
        // The command is matched by action. A step whose action is not at the head runs without
        // extras, with startId -1, so it never stops the service.
        if (command != null && command.action.equals(action))
            commands.poll();
        else
            command = new Command(action, -1);
        if (command.playerType >= 0)
            playerType = command.playerType;
        if (getPlayAction().equals(action)) {
            startPlay(command);
        }
        else if (getPauseAction().equals(action)) {
            pause();
        }
        else if (getStopAction().equals(action)) {
            stop();
            // STOP is the only command that may stop the service right away; a newer queued
            // command keeps it alive.
            stopIfIdle(command.startId);
        }
        else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                moveToCurrent();
            }
        }
        else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // MANUAL is passed so the playlist can tell a user's skip from the move at a
                // track's end.
                playlist.advance(Playlist.Advance.MANUAL);
                moveToCurrent();
            }
        }
    }

    /**
     * A PLAY naming a playlist the service does not hold takes the kept playlist with that id, or
     * else asks the playlist's manager to load it and plays once it is loaded. A PLAY of the paused
     * track resumes it; any other PLAY loads its track from the start.
     */
    private void startPlay(Command command) {
        // A new PLAY replaces any play still waiting for its playlist.
        stopWaiting();
        String id = command.playlistId;
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            Playlist kept = findKeptPlaylist(id);
            if (kept != null) {
                playlist = kept;
            }
            else {
                waitForPlaylist(command);
                return;
            }
        }
        play(command.trackIndex);
    }

    private void play(int index) {
        if (playlist == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // Without an index the playlist's current track is played, or else its first.
        if (index < 0)
            index = playlist.getCurrentIndex();
        // A playlist with no current track starts at its first.
        if (index < 0)
            index = 0;
        // Pressing PLAY on the paused track resumes it where it paused instead of loading it
        // again.
        if (state == State.PAUSED && player != null && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            resume();
            return;
        }
        if (!playlist.canPlay(index)) {
            sendError(getString(R.string.playback_error_no_track, index));
            return;
        }
        loadTrack(index);
    }

    /**
     * Opens the track at index in a new player and prepares it asynchronously; it starts when it
     * is prepared.
     */
    private void loadTrack(int index) {
        // The old player is released first, so its late callbacks are ignored.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        // The index is set before the broadcasts, so listeners reading getCurrentIndex see the new
        // track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        sendTrackChanged(index);
        sendNowPlayingText(getTrackTitle());

        MediaPlayer mediaPlayer = new MediaPlayer();
        PlayerListener listener = new PlayerListener();
        mediaPlayer.setOnPreparedListener(listener);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnErrorListener(listener);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            setDataSource(mediaPlayer, item, playlist.folder);
            // player is set only after setDataSource succeeds. If prepareAsync throws afterwards,
            // fail releases the player through the field; otherwise the catch releases it itself,
            // so each player is released exactly once.
            player = mediaPlayer;
            prepared = false;
            setState(State.PREPARING);
            mediaPlayer.prepareAsync();
        }
        catch (IOException | RuntimeException ex) {
            if (player != mediaPlayer)
                mediaPlayer.release();
            fail(getString(R.string.playback_error_cannot_open, describe(item)));
        }
    }

    /**
     * Asset tracks are opened from the app's assets, under the playlist's folder when it has one;
     * files and web addresses are handed to the player as they are.
     */
    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item, String folder) throws IOException {
        if (item.source == AudioItem.Source.ASSET) {
            // With folder "music" and url "a.mp3" the asset opened is "music/a.mp3"; without a
            // folder it is "a.mp3".
            String path = folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            }
            finally {
                // The player keeps its own copy of the descriptor, so a failure to close this one
                // does not stop the track.
                try {
                    descriptor.close();
                }
                catch (IOException | RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
        }
        else {
            mediaPlayer.setDataSource(item.url);
        }
    }

    private void onPlayerPrepared() {
        prepared = true;
        // A pause that came while preparing keeps the track paused at its start.
        if (state == State.PREPARING) {
            // In PAUSED (a pause came while preparing) the player is only marked prepared; resume
            // starts it later.
            player.start();
            setState(State.PLAYING);
            sendPosition(getPosition());
        }
    }

    /**
     * Follows the playlist's repeat mode: ONE_TRACK plays the same track again, ALL_TRACKS goes on
     * from the last track to the first, and OFF stops after the last.
     */
    private void onPlayerCompleted() {
        if (playlist != null && playlist.advance(Playlist.Advance.AUTOMATIC) && playlist.canPlay(playlist.getCurrentIndex())) {
            // Loads even when the new index is the track that just ended, which is how ONE_TRACK
            // repeats.
            loadTrack(playlist.getCurrentIndex());
        }
        else {
            releasePlayer();
            setState(State.STOPPED);
            sendPosition(0);
            // lastStartId stops the service only when no start came after the latest one.
            stopIfIdle(lastStartId);
        }
    }

    private void pause() {
        if (state == State.PLAYING) {
            player.pause();
            setState(State.PAUSED);
            sendPosition(getPosition());
        }
        else if (state == State.PREPARING) {
            // The player keeps preparing; onPlayerPrepared will not start it while PAUSED, and a
            // pause before preparation ends always resumes from position 0.
            setState(State.PAUSED);
            sendPosition(0);
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(State.PLAYING);
            sendPosition(getPosition());
        }
        else {
            // Not prepared yet: back to PREPARING, so onPlayerPrepared starts the track when it is
            // ready.
            setState(State.PREPARING);
        }
    }

    private void stop() {
        stopWaiting();
        // STOPPED is broadcast only when a track was loaded, but the position reset goes out in
        // any case.
        boolean active = player != null;
        releasePlayer();
        if (active)
            setState(State.STOPPED);
        sendPosition(0);
    }

    /**
     * After previous or next: a track that is playing or loading goes on with the new current
     * track; a paused one is stopped; the list is told in any case.
     */
    private void moveToCurrent() {
        int index = playlist.getCurrentIndex();
        if ((state == State.PLAYING || state == State.PREPARING) && playlist.canPlay(index)) {
            loadTrack(index);
        }
        else {
            // The new index is reported even when nothing loads, so clients can mark it.
            sendTrackChanged(index);
            if (state == State.PAUSED)
                stop();
            else
                sendState();
        }
    }

    /**
     * Sends the playlist's load intent and waits for its manager's PLAYLIST_LOADED broadcast. The
     * receiver is registered only while such a play waits.
     */
    private void waitForPlaylist(Command command) {
        if (command.loadIntent == null || command.managerPrefix == null) {
            sendError(getString(R.string.playback_error_playlist_not_loaded));
            return;
        }
        pendingPlay = command;
        loadReceiver = new PlaylistLoadReceiver(command.managerPrefix);
        IntentFilter filter = new IntentFilter(command.managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(command.managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load intent is sent, so a quick answer is not missed.
        broadcastManager.registerReceiver(loadReceiver, filter);
        if (command.title != null)
            sendNowPlayingText(command.title);
        try {
            command.loadIntent.send();
        }
        catch (PendingIntent.CanceledException ex) {
            stopWaiting();
            sendError(getString(R.string.playback_error_playlist_not_loaded));
        }
    }

    private void stopWaiting() {
        pendingPlay = null;
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    private static Playlist findKeptPlaylist(String id) {
        Playlist loaded = loadedPlaylist;
        // An empty kept playlist is treated as not loaded.
        if (loaded != null && id != null && id.equals(loaded.id) && loaded.size() > 0)
            return loaded;
        Playlist expanded = expandedPlaylist;
        if (expanded != null && id != null && id.equals(expanded.id) && expanded.size() > 0)
            return expanded;
        return null;
    }

    /**
     * Stops the service once nothing plays, unless a newer start command has come since startId.
     * A bound service lives on until its clients unbind.
     */
    private void stopIfIdle(int startId) {
        // A startId of -1 (a command not from a start intent) never stops the service, and neither
        // does a play that is still waiting.
        if (startId >= 0 && commands.isEmpty() && pendingPlay == null)
            stopSelf(startId);
    }

    /**
     * The current track could not be opened or played: it is dropped, the state becomes ERROR and
     * the message goes out with an ERROR broadcast.
     */
    private void fail(String message) {
        // Sets ERROR before broadcasting the message, so receivers of the ERROR broadcast already
        // see the new state.
        releasePlayer();
        setState(State.ERROR);
        sendError(message);
    }

    /**
     * Reports a command that could not be carried out; what plays goes on.
     */
    private void sendError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            MediaPlayer mediaPlayer = player;
            // The field is cleared before release, so PlayerListener rejects any callback of this
            // player from now on.
            player = null;
            prepared = false;
            mediaPlayer.release();
        }
    }

    private void setState(State newState) {
        state = newState;
        sendState();
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void sendState() {
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendTrackChanged(int index) {
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPosition(int position) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        // getPosition gives -1 when nothing is prepared; clients receive 0 instead.
        intent.putExtra(EXTRA_SEEK_POSITION, Math.max(position, 0));
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_TITLE, text);
        broadcastManager.sendBroadcast(intent);
    }

    private String describe(AudioItem item) {
        if (item == null)
            return getString(R.string.no_track);
        if (item.title != null && item.title.length() > 0)
            return item.title;
        return String.valueOf(item.url);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service the playlist to play. With auto-play on, a playlist other than the one
     * held starts playing its current track.
     */
    public void setPlaylist(Playlist playlist) {
        boolean other = playlist != null && !playlist.matches(this.playlist);
        this.playlist = playlist;
        if (other && autoPlay)
            post(new Command(getPlayAction(), -1));
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The track loaded last (playing, paused or stopped), or null before any and after reset().
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current index of the service's playlist, which the service moves as it plays; -1 when it
     * has none.
     */
    public int getCurrentIndex() {
        Playlist current = playlist;
        return current != null ? current.getCurrentIndex() : -1;
    }

    /**
     * True while a track plays, or is loading to play.
     */
    public boolean isPlaying() {
        State current = state;
        return current == State.PLAYING || current == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    /**
     * True while the service is up with no track loading, playing or paused and no play waiting
     * for its playlist, so it is free to start one.
     */
    public boolean isStarted() {
        State current = state;
        // STOPPED and ERROR count as free too, since no player is held in either.
        return (current == State.STARTED || current == State.STOPPED || current == State.ERROR) && pendingPlay == null;
    }

    /**
     * True while the track playing is a live stream.
     */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        return isPlaying() && item != null && item.source.isStream();
    }

    /**
     * The playback position in milliseconds, or -1 when no track is prepared.
     */
    public int getPosition() {
        if (player == null || !prepared)
            return -1;
        try {
            return player.getCurrentPosition();
        }
        catch (IllegalStateException ex) {
            return -1;
        }
    }

    /**
     * Stops and forgets the current track; the service is then as it started.
     */
    public void reset() {
        stopWaiting();
        releasePlayer();
        currentItem = null;
        setState(State.STARTED);
        sendPosition(0);
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * The current track's title (or address when it has none), or the no_track text.
     */
    public String getTrackTitle() {
        return describe(currentItem);
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist current = playlist;
        if (current == null || current.repeatMode == null)
            return Playlist.RepeatMode.OFF;
        return current.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist current = playlist;
        if (current != null)
            current.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist current = playlist;
        if (current == null || current.shuffleMode == null)
            return Playlist.ShuffleMode.SEQUENTIAL;
        return current.shuffleMode;
    }
}
