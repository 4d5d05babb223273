package com.lordalio.djgoyang2jariremixoffline;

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

/**
 * IntentService runs LOAD, EXPAND and SAVE one at a time on a single worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, so it can reach a job already running. Each
 * status is also written to shared preferences so other components can query it through
 * readStatus.
 */
public class Audioplayer_1587136274_7f94acaaf9_PlaylistManager extends IntentService {

    /**
     * An action sent, typically to the {@code PlaylistManager}, to perform a
     * {@code LOAD} of the playlist.
     */
    private static final String ACTION_LOAD = "com.lordalio.djgoyang2jariremixoffline.Audioplayer_1587136274_7f94acaaf9.PlaylistManager.action.LOAD";
    /**
     * An action sent, typically to the {@code PlaylistManager}, to perform a
     * playlist {@code EXPAND}
     */
    static final String ACTION_EXPAND = "com.lordalio.djgoyang2jariremixoffline.Audioplayer_1587136274_7f94acaaf9.PlaylistManager.action.EXPAND";
    /**
     * An action sent, typically to the {@code PlaylistManager}, to perform a
     * playlist {@code SAVE}
     */
    private static final String ACTION_SAVE = "com.lordalio.djgoyang2jariremixoffline.Audioplayer_1587136274_7f94acaaf9.PlaylistManager.action.SAVE";
    /**
     * An action sent, typically to the {@code PlaylistManager}, to perform a
     * {@code CANCEL}
     */
    private static final String ACTION_CANCEL = "com.lordalio.djgoyang2jariremixoffline.Audioplayer_1587136274_7f94acaaf9.PlaylistManager.action.CANCEL";
    /**
     * A broadcast message sent when a playlist is loaded.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.lordalio.djgoyang2jariremixoffline.Audioplayer_1587136274_7f94acaaf9.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * A broadcast message sent when a playlist is not loaded.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lordalio.djgoyang2jariremixoffline.Audioplayer_1587136274_7f94acaaf9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * A broadcast message sent when a playlist is expanded.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.lordalio.djgoyang2jariremixoffline.Audioplayer_1587136274_7f94acaaf9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * A broadcast message sent when a playlist is saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.lordalio.djgoyang2jariremixoffline.Audioplayer_1587136274_7f94acaaf9.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * A broadcast message sent when any of the {@code PlaylistManager}
     * services detect some error of some kind.
     */
    static final String BROADCAST_ERROR = "com.lordalio.djgoyang2jariremixoffline.Audioplayer_1587136274_7f94acaaf9.PlaylistManager.broadcast.ERROR";
    /**
     * The extra for tracking the {@code filename} of the playlist to take
     * some action on.
     */
    static final String EXTRA_FILENAME = "com.lordalio.djgoyang2jariremixoffline.PlaylistManager.extra.FILENAME";
    /**
     * The extra for retrieving the load status of a playlist.
     */
    private static final String EXTRA_STATUS = "com.lordalio.djgoyang2jariremixoffline.PlaylistManager.extra.STATUS";
    /**
     * The extra for retrieving the loaded playlist's Id.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.lordalio.djgoyang2jariremixoffline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * An extra indicating the resource Id of the array of file names
     * to populate the {@code Playlist} with &mdash; used by {@code EXPAND}
     * service.
     */
    static final String EXTRA_FILES_RES_ID = "com.lordalio.djgoyang2jariremixoffline.PlaylistManager.extra.FILES_RES_ID";
    /**
     * An extra indicating the resource Id of the array of track titles
     * with which to populate the {@code Playlist} &mdash; used by {@code EXPAND}
     * service.
     */
    static final String EXTRA_TITLES_RES_ID = "com.lordalio.djgoyang2jariremixoffline.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * An extra indicating the resource Id of the array of track descriptions
     * with which to populate the {@code Playlist} &mdash; used by {@code EXPAND}
     * service.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lordalio.djgoyang2jariremixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * An extra indicating the resource Id of the array of track types
     * with which to populate the {@code Playlist} &mdash; used by {@code EXPAND}
     * service.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.lordalio.djgoyang2jariremixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * An extra indicating that a playlist should be saved in its entirety
     * upon expansion.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lordalio.djgoyang2jariremixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * An extra that specifies the maximum age (in milliseconds) of a stored
     * playlist to allow a load. A value of zero or less disables the age check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lordalio.djgoyang2jariremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The currently loaded playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * The load status for the most recent {@code Playlist} loading operation.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * An object to handle the actual storage and retrieval of the playlist.
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * An object to handle the actual expansion of the playlist.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Used to broadcast messages concerning the playlist.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Whether or not the playlist loading has been cancelled.
     */
    private volatile boolean cancelled;


    /**
     * Creates an {@link android.app.IntentService}.  Invoked by the sub-class
     * constructor.
     */
    public Audioplayer_1587136274_7f94acaaf9_PlaylistManager() {
        super("Audioplayer_1587136274_7f94acaaf9_PlaylistManager");
    }

    /**
     * Creates an intent that loads a {@code Playlist} from storage.
     */
    static Intent createLoadIntent(Context ctx, final String filename) {
        final Intent intent = new Intent(ctx, Audioplayer_1587136274_7f94acaaf9_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check; a load intent without this extra gets a one-day limit in
        // onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L); // no age limit
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        store = new Playlist.PlaylistStore();
        try {
            // Taken before the load, so time spent reading the file does not count toward the
            // playlist's age.
            final long now = System.currentTimeMillis();
            store.load(this, filename);
            // On cancel neither branch runs: the status stays LOADING and null is returned, and
            // onHandleIntent's abort check then sets CANCELLED_LOADING.
            if (!store.isCancelled() && !store.isFailed()) {
                // Check the age of the playlist. Treat it as stale if too old or unknown.
                final long differenceInAge = now - store.timestamp; // millis
                // Example: maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms old gives
                // STALE. A timestamp in the future is also stale. A stale playlist is not
                // returned, though nothing failed.
                if ((maxAge > 0L) && ((differenceInAge < 0L) || (differenceInAge > maxAge))) {
                    setStatus(LoadStatus.STALE);
                } else {
                    playlist = store.getPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    // AudioService is told before the loaded broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (store.isFailed()) {
                setStatus(LoadStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so this catch must stay before the general
            // one.
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Goes into the platform's shared preferences, and retrieves the LoadStatus
     * for the PlaylistManager.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus retVal = LoadStatus.UNKNOWN;

        // The file name must match the one in putStatus, or statuses written there are never read
        // here.
        final SharedPreferences sp = contextWrapper.getSharedPreferences(
                "com.lordalio.djgoyang2jariremixoffline.Audioplayer_1587136274_7f94acaaf9.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains("STATUS")) {
            // Enum.valueOf throws IllegalArgumentException for an unknown name, so renaming a
            // LoadStatus constant breaks reading a previously stored value.
            retVal = LoadStatus.valueOf(sp.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return retVal;
    }

    public static String getPrefix() {
        return "com.lordalio.djgoyang2jariremixoffline.Audioplayer_1587136274_7f94acaaf9.PlaylistManager.";
    }

    /**
     * Static, so the playlist outlives a single service instance and is shared with every caller
     * of getCurrentPlaylist.
     */
    static void setCurrentPlaylist(Playlist newList) {
        currentPlaylist = newList;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING, with the
        // filename in the error broadcast only when it is not null.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(LoadStatus.SAVING);
        store = new Playlist.PlaylistStore(playlist);
        try {
            store.save(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(LoadStatus status) {
        this.status = status;
        // The preference copy is what isExpanding and the other static checks read; the field
        // alone is visible only inside this instance.
        putStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, LoadStatus status) {
        final SharedPreferences sp = getSharedPreferences(
                "com.lordalio.djgoyang2jariremixoffline.Audioplayer_1587136274_7f94acaaf9.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value.
                ed.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status current at send time, which gives the reason for the error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus theStatus = readStatus(contextWrapper);
        return ((theStatus == LoadStatus.LOADING) || (theStatus == LoadStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus theStatus = readStatus(contextWrapper);
        return ((theStatus == LoadStatus.SAVING) || (theStatus == LoadStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a load or save still running is marked
        // cancelled, which the store is expected to check.
        if ((status != LoadStatus.SAVING) && (store != null)) {
            if (store.isLoading() || store.isSaving()) {
                // Try to cancel the load or save, politely
                store.state = Playlist.PlaylistStore.State.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isExpanding())) {
            // Cancel an expansion
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent always sets 0, which
                // disables the limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist;

                if ((filename == null) || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // A cancel from onStartCommand can set any of these three flags. Nothing here
                // resets cancelled, so every later job in this instance aborts too.
                final boolean abort = cancelled ||
                        ((store != null) && store.isCancelled()) ||
                        ((expander != null) && expander.isCancelled());
                if (abort) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist without an abort means STALE, NOT_FOUND or ERROR_LOADING, and
                // that status goes out in the not-loaded broadcast.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Snapshot of the static field, so this job works on one playlist even if the
                // field is replaced meanwhile.
                final Playlist current = currentPlaylist;
                Playlist playlist = null;
                final String playlistId;
                final int filesId;
                final int titlesId;
                final int descriptionsId;
                final int typesId;
                final String filename;
                final boolean save;

                if (current != null) {
                    playlistId = current.id;
                    // The four resource ids default to 0 when absent; they must all be supplied,
                    // since getStringArray throws Resources.NotFoundException for an unknown id.
                    filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this empty-string test, so save can be true;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    save = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expand runs, so a cancel arriving on the
                            // main thread can reach it.
                            expander = new Playlist.PlaylistExpander(
                                    current.id,
                                    current.title);
                            final String[] fileSuffixes = res.getStringArray(filesId);
                            final String[] titles = res.getStringArray(titlesId);
                            final String[] descriptions = res.getStringArray(descriptionsId);
                            final String[] trackTypes = res.getStringArray(typesId);
                            // The expanded playlist keeps the current playlist's metadata; only
                            // its tracks come from the resource arrays.
                            expander.description = current.description;
                            expander.artwork = current.artwork;
                            expander.author = current.author;
                            expander.category = current.category;
                            playlist = expander
                                    .expand(fileSuffixes, titles, descriptions, trackTypes)
                                    .toPlaylist();
                        }
                    }

                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        // Order: status, AudioService, then the broadcast, which also replaces
                        // currentPlaylist, and only then the optional save of the expanded list.
                        setStatus(LoadStatus.EXPANDED);
                        // Updates the track list for all users of the current playlist
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static current playlist is now; if none is loaded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker, which is
        // why the fields it touches are volatile.
        if ((intent != null) &&
            ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                // Attempt to cancel an ongoing load from the external store.
                if (store != null) {
                    store.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                // Attempt to cancel an ongoing expansion.
                if (expander != null) {
                    expander.cancel();
                }
                // onDestroy then runs its own cancellation checks on the store and expander.
                stopSelf();
        }
        // The cancel intent is still queued and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts the provided, loaded {@code Playlist}.
     *
     * @param playlist the playlist just loaded.
     */
    private  void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replace the current playlist with this new one
            setCurrentPlaylist(playlist);

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts a playlist not loaded message, including the load status
     * giving a reason the playlist did not load, and the filename that could not
     * be loaded.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an expanded {@code Playlist}.
     *
     * @param playlist the playlist just expanded.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replace the current playlist with this new one
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
