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
 * Intents are handled one at a time on the IntentService worker thread. CANCEL is acted on in
 * onStartCommand on the main thread, so it can reach a LOAD, EXPAND or SAVE that is still running.
 */
public class Audioplayer_1587135177_64680e6a84_PlaylistManager extends IntentService
{
    public static final String ACTION_LOAD              = "com.lordalio.djgoyang2jariremixoffline.Audioplayer_1587135177_64680e6a84.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND            = "com.lordalio.djgoyang2jariremixoffline.Audioplayer_1587135177_64680e6a84.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE              = "com.lordalio.djgoyang2jariremixoffline.Audioplayer_1587135177_64680e6a84.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL            = "com.lordalio.djgoyang2jariremixoffline.Audioplayer_1587135177_64680e6a84.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_SAVED     = "com.lordalio.djgoyang2jariremixoffline.Audioplayer_1587135177_64680e6a84.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED  = "com.lordalio.djgoyang2jariremixoffline.Audioplayer_1587135177_64680e6a84.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED    = "com.lordalio.djgoyang2jariremixoffline.Audioplayer_1587135177_64680e6a84.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lordalio.djgoyang2jariremixoffline.Audioplayer_1587135177_64680e6a84.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR              = "com.lordalio.djgoyang2jariremixoffline.Audioplayer_1587135177_64680e6a84.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS                 = "com.lordalio.djgoyang2jariremixoffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME               = "com.lordalio.djgoyang2jariremixoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS      = "com.lordalio.djgoyang2jariremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID           = "com.lordalio.djgoyang2jariremixoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID          = "com.lordalio.djgoyang2jariremixoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID     = "com.lordalio.djgoyang2jariremixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.lordalio.djgoyang2jariremixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.lordalio.djgoyang2jariremixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID            = "com.lordalio.djgoyang2jariremixoffline.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFS_NAME = "com.lordalio.djgoyang2jariremixoffline.Audioplayer_1587135177_64680e6a84.PlaylistManager";

    /*
     * Static reference to the current playlist
     */
    private static Playlist currentPlaylist = null;                 // the current stored playlist

    /**
     * @return  – prefix shared by the names of this service's actions and broadcasts
     */
    public static String getPrefsPrefix()
    {
        // ACTION_ and BROADCAST_ names start with this prefix; the EXTRA_ names use a different
        // one.
        return PREFS_NAME + ".";
    }

    /*
     * Fields used internally to indicate status
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Shared between the main thread (onStartCommand, onDestroy) and the worker thread running
     * onHandleIntent, hence volatile. cancelled is set only by a CANCEL intent and never cleared
     * in this class.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;

    // Used to broadcast changes in state
    private LocalBroadcastManager broadcaster;

    /**
     * Retrieves current loadStatus from provided Context.
     *
     * @param   context – context used to retrieve PlaylistManager loadStatus
     * @return  – stored loadStatus, or UNKNOWN if none is stored
     */
    static LoadStatus readStatus(final ContextWrapper context)
    {
        // Persisted in SharedPreferences so other components can query state without a reference
        // to the running service.
        LoadStatus loadStatus = LoadStatus.UNKNOWN;
        // Retrieve stored status
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
        {
            final String storedStatusName = settings.getString("STATUS", LoadStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // LoadStatus constant.
            loadStatus = LoadStatus.valueOf(storedStatusName);
        }
        return loadStatus;
    }

    /**
     * Convenience method to determine whether Playlist is currently in process of expanding.
     *
     * @param   context – context used to retrieve PlaylistManager loadStatus
     * @return  – true if Playlist is in process of expanding
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * Convenience method to determine whether Playlist is currently in process of either loading or expanding.
     *
     * @param   context – context used to retrieve PlaylistManager loadStatus
     * @return  – true if Playlist is in process of either loading or expanding
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final LoadStatus loadStatus = readStatus(context);
        return loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING;
    }

    /**
     * Convenience method to determine whether Playlist is currently in process either saving or expanding.
     *
     * @param   context – context used to retrieve PlaylistManager loadStatus
     * @return  – true if Playlist is in process either saving or expanding
     */
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final LoadStatus loadStatus = readStatus(context);
        return loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING;
    }

    /**
     * Retrieves static reference to current Playlist.
     *
     * @return  – current Playlist, or null if none
     */
    static Playlist getCurrentPlaylist()
    {
        // Successful LOAD and EXPAND replace this before their broadcasts go out, so receivers can
        // fetch the new playlist here.
        return currentPlaylist;
    }

    /**
     * Sets static reference to current Playlist.
     *
     * @param   playlist – new Playlist
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        // EXPAND and SAVE act on whatever is held here when their intent is handled, not when it
        // was sent.
        currentPlaylist = playlist;
    }

    public Audioplayer_1587135177_64680e6a84_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1587135177_64680e6a84_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Get the Local Broadcast Manager that will allow us to provide async callbacks
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Forcefully cancel any load in progress
        if (status != LoadStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        {
            // Skipped while status is SAVING, so destroying the service does not mark a save in
            // progress as cancelled. A CANCEL intent still does.
            loader.state = Playlist.PlaylistStore.State.CANCELLED;
        }

        // Forcefully cancel any expansion-in-progress
        if (expander != null && (expander.isPending() || expander.isExpanding()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            /*
             * Process LOAD action, used to load a Playlist for a given filename
             */
            if (ACTION_LOAD.equals(action))
            {
                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than one day (86,400,000 ms) counts as stale.
                // createLoadIntent passes 0 to turn the check off.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                // Must have passed a filename to load from
                if (filename == null || "".equals(filename))
                {
                    // A null or empty name fails at once. A null name is left out of the error
                    // broadcast.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Attempt to load file; null if missing, stale or unreadable
                playlist = loadPlaylist(filename, maxAgeMilliseconds);

                /*
                 * If loading was cancelled, report the cancellation instead of the result
                 */
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    // Checked after loading because cancellation arrives from the main thread. A
                    // cancelled load returns null without setting a status, so this branch
                    // supplies it. The expander test also sees one left from an earlier EXPAND in
                    // this instance.
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Broadcast an appropriate result
                if (playlist != null)
                {
                    broadcastPlaylistLoaded(filename, playlist);
                }
                else
                {
                    // Sent for a null result. It carries the status loadPlaylist set, such as
                    // NOT_FOUND, STALE or ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }

            }
            /*
             * Process EXPAND action, used to expand a previously created, loaded Playlist
             */
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean saveAfterExpanding = false;
                String filename = "";

                /*
                 * Load values needed to expand
                 */
                final Playlist unexpandedPlaylist = currentPlaylist;

                // Nothing to expand
                if (unexpandedPlaylist == null)
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Taken from the snapshot, so error broadcasts name the playlist this run started
                // with even if currentPlaylist changes meanwhile.
                final String unexpandedPlaylistId = unexpandedPlaylist.id;

                // Get resource Id for files, titles, and track types
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // All four ids default to 0 when absent, and getStringArray throws
                // Resources.NotFoundException for 0, so callers must supply every one.
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Get save after expansion flag and filename (for save after expansion)
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so the flag then follows the extra alone.
                // savePlaylist later rejects the null name with ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                /*
                 * If cancelled, report it and skip the expansion
                 */
                if (cancelled)
                {
                    // Only the flag set by onStartCommand is tested here. Cancelling the expander
                    // itself is checked after expand returns.
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                }

                /*
                 * Attempt to expand loaded Playlist
                 */
                else
                {
                    final Resources res = getResources();
                    // With no Resources, playlist stays null and the run ends in ERROR_EXPANDING.
                    if (res != null)
                    {
                        // Stored in the field before expand so that a CANCEL arriving meanwhile
                        // reaches it through onStartCommand or onDestroy.
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        final String[] filenames = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Carry the loaded playlist's settings over to the expander
                        expander.source = unexpandedPlaylist.source;
                        expander.landingActivity = unexpandedPlaylist.landingActivity;
                        expander.description = unexpandedPlaylist.description;
                        expander.serviceCounter = unexpandedPlaylist.serviceCounter;
                        playlist = expander.expand(filenames, titles, descriptions, trackTypes).toPlaylist();
                    }
                }

                /*
                 * If asynchronous expansion cancelled, get out now without broadcasting
                 */
                if (expander != null && expander.isCancelled())
                {
                    // expand can be cancelled from the main thread while it runs. Its result is
                    // then discarded and AudioService is not told.
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                    return;
                }

                if (playlist != null)
                {
                    // Order matters. AudioService gets the playlist first.
                    // broadcastPlaylistExpanded then stores it in currentPlaylist before sending.
                    // An optional save then moves the status on to SAVING and SAVED or
                    // ERROR_SAVING.
                    setStatus(LoadStatus.EXPANDED);

                    // Hand the playlist over to AudioService
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast play list expanded
                    broadcastPlaylistExpanded(playlist);

                    // Save expanded playlist, if requested
                    if (saveAfterExpanding)
                    {
                        savePlaylist(playlist, filename);
                    }

                }
                else
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                }

            }
            /*
             * Process SAVE action, used to save a Playlist currently held on currentPlaylist field
             */
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds now. A null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(LoadStatus.SAVING);

                // Attempt to save the playlist
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            /*
             * Process CANCEL action, used to cancel any current LOAD or EXPAND
             */
            else if (ACTION_CANCEL.equals(action))
            {
                // Do nothing; cancellation will be handled in onStartCommand
            }
        }
    }

    /**
     * Loads and returns the Playlist stored in the file of the given name.
     *
     * @param   filename – name of file
     * @param   maxAgeMilliseconds – maximum accepted age of the file; 0 disables the age check
     * @return – loaded Playlist, or null if the file is missing, too old, unreadable or loading was stopped
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        // Stored in the field so onStartCommand and onDestroy can mark this load CANCELLED from
        // the main thread.
        loader = new Playlist.PlaylistStore();
        Playlist playlist = null;

        // The clock is read before loading, so time spent in load does not add to the file's age.
        try
        {
            // Calculate time for age checking (0 bypasses age checking; every other age checked against age of
            // file)
            final long currentMilliseconds = System.currentTimeMillis();

            // Load Playlist from a given filename
            loader.load(this, filename);
            // Check status: quit now with whatever we have if cancelled in mid-load
            if (loader.isCancelled() || loader.isFailed())
            {
                // A cancelled load returns null with the status still LOADING. The caller's
                // cancellation check then sets CANCELLED_LOADING.
                if (loader.isFailed())
                {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Record age for checking
            final long age = currentMilliseconds - loader.timestamp;

            // Check playlist age before building the Playlist; a maximum age of 0 accepts any age.
            if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
            {
                /*
                 * File is too old (or dated in the future)
                 */
                setStatus(LoadStatus.STALE);
                // Example: a max age of 86,400,000 and a file stamped 90,000,000 ms ago give age
                // 90,000,000, over the limit. A stamp 5,000 ms in the future gives age -5,000,
                // also rejected.
                return playlist;
            }

            // Only a file that passed the age check becomes a Playlist and is passed to
            // AudioService.
            playlist = loader.getPlaylist(this);
            setStatus(LoadStatus.FRESH);
            // Pass loaded Playlist to AudioService
            AudioService.onPlaylistLoaded(playlist);
        }
        /*
         * File does not exist...
         */
        catch (FileNotFoundException e)
        {
            // This catch must stay before the IOException one. FileNotFoundException is a
            // subclass, and Java rejects a subclass catch placed after its superclass.
            setStatus(LoadStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // The null result then leads to a NOT_LOADED broadcast carrying ERROR_LOADING.
            setStatus(LoadStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Saves provided Playlist under filename given in `filename`.
     *
     * @param   playlist – Playlist to save
     * @param   filename – filename, from which Playlist can later be loaded
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // If invalid request to create a file, bounce out now
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again here because the EXPAND path calls this without setting SAVING first.
        setStatus(LoadStatus.SAVING);

        // Create a PlaylistStore object from our Playlist
        loader = new Playlist.PlaylistStore(playlist);
        // loader now points at this store, so a CANCEL during the save acts on it rather than on
        // an earlier load.
        try
        {
            loader.save(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastSaved(filename);

        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Convenience method saves current loadStatus to an instance field and to SharedPreferences
     *
     * @param   newStatus – new loadStatus
     */
    private void setStatus(final LoadStatus newStatus)
    {
        // The field feeds this instance's broadcasts, and the stored copy serves readStatus in
        // other components. Set status before any broadcast that reports it.
        status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    /**
     * Saves a loadStatus to SharedPreferences
     *
     * @param   key        – key to save value under
     * @param   loadStatus – loadStatus to save
     */
    private void storeStatus(final String key, final LoadStatus loadStatus)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, loadStatus.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns. Callers run on the worker thread, so the blocking write does not stall
                // the UI.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts ERROR, with corresponding loadStatus and the different arguments
     *
     * @param   filename   – name of file saved/loaded
     * @param   playlistId – id of the Playlist concerned
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field, so setStatus must be called before this.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        // A null filename or id is left out rather than sent as an extra.
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts playlist_expanded, with the id of the expanded Playlist
     *
     * @param   expandedPlaylist – Playlist that was expanded
     */
    private void broadcastPlaylistExpanded(final Playlist expandedPlaylist)
    {
        // A null playlist sends nothing and leaves currentPlaylist unchanged.
        if (expandedPlaylist != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Pass expanded Playlist to static field, so it can be retrieved by other components
            currentPlaylist = expandedPlaylist;

            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts playlist_loaded, with filename and PlaylistId
     *
     * @param   filename         – filename of loaded
     * @param   loadedPlaylist – Playlist that was loaded
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist loadedPlaylist)
    {
        // As with the expanded broadcast, currentPlaylist is replaced before sending, so a
        // receiver calling getCurrentPlaylist gets this playlist. A null playlist sends nothing.
        if (loadedPlaylist != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Pass retrieved Playlist to static field, so it can be retrieved by caller if needed
            currentPlaylist = loadedPlaylist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts playlist_not_loaded, with corresponding loadStatus and filename
     *
     * @param   filename – filename of loaded
     */
    private void broadcastPlaylistNotLoaded(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status so receivers can tell NOT_FOUND from STALE or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts saved, with filename
     *
     * @param   filename – filename of saved
     */
    private void broadcastSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Convenience method that creates an intent to load a Playlist using PlaylistManager.
     *
     * @param   context      – Context to be used for creation
     * @param   filename     – name of local file to be loaded
     * @return – new Intent
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587135177_64680e6a84_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check. Without it, LOAD would apply its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so it reaches work already running
        // in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            // Forcefully cancel any load in progress
            if (loader != null)
            {
                // Unconditional here, so a save in progress is also marked CANCELLED, unlike in
                // onDestroy.
                loader.state = Playlist.PlaylistStore.State.CANCELLED;
            }

            // Forcefully cancel any expansion-in-progress
            if (expander != null)
            {
                expander.cancel();
            }

            // Stop the service
            stopSelf();
        }
        // stopSelf leads to onDestroy, which repeats the cancellation. The CANCEL intent is still
        // queued by super and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
