/*
 * Lists one playlist's tracks in a grid and shows a track's info in a dialog after a long press.
 * On creation it listens for the playlist manager's LOADED, NOT_LOADED and EXPANDED broadcasts and
 * asks for the saved playlist to be loaded. NOT_LOADED leads to expandPlaylist, which has the
 * manager build the playlist from this player's resource arrays and save it. The other two refill
 * the grid from the manager's current playlist. A long press opens progress dialog 3 and starts a
 * TrackRequest; the static helpers below take the activity as a parameter and give outside code
 * access to its private state.
 */
package com.lordalio.djgoyang2jariremixoffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of the tracks of its playlist. A long press shows a track's info.
 */
public class Audioplayer_1587136346_2838f78d37 extends DashboardActivity
        implements View.OnLongClickListener
{
    static final String PLAYLIST_ID = "Audioplayer_1587136346_2838f78d37";
    static final String PLAYLIST_FILENAME = "Audioplayer_1587136346_2838f78d37.playlist";

    // Track info, set by the closures of a track request
    String errorMessage;
    String infoName;
    String infoTitle;
    String infoAuthor;
    String infoCopyright;
    String infoComment;
    String infoDescription;
    /**
     * Until this is true, onCreateDialog returns null for dialog 2.
     */
    boolean infoReady;
    private String infoText = "";
    /**
     * Held so onDestroy can cancel an unfinished request; each long press replaces it.
     */
    private TrackRequest trackRequest;
    /**
     * Shared with the adapter as the same object: the receiver clears and refills it, then
     * notifies the adapter, so it must never be replaced.
     */
    private final List<AudioItem> tracks = new ArrayList<>();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Audioplayer_1587136346_2838f78d37_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
            {
                // The grid stays as it is here; it is refilled once the manager's EXPANDED
                // broadcast comes back.
                expandPlaylist();
                return;
            }
            tracks.clear();
            tracks.addAll(Audioplayer_1587136346_2838f78d37_PlaylistManager.getCurrentPlaylist().tracks);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    };

    @Override
    protected boolean usesCustomActionBar()
    {
        return false;
    }

    @Override
    protected boolean showsAdBanner()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        recyclerView.setAdapter(new TrackAdapter(tracks, this));
        IntentFilter filter = new IntentFilter(Audioplayer_1587136346_2838f78d37_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1587136346_2838f78d37_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1587136346_2838f78d37_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // An intent's categories must all be in the filter for it to match, so broadcasts that
        // carry the default category need this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Loading starts only after the receiver is registered, so the reply is not missed.
        startService(Audioplayer_1587136346_2838f78d37_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    public void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (trackRequest != null)
        {
            trackRequest.cancel();
        }
        super.onDestroy();
    }

    /**
     * Builds the playlist from this player's arrays, and saves it, when there is no saved one.
     */
    private void expandPlaylist()
    {
        Audioplayer_1587136346_2838f78d37_PlaylistManager.setCurrentPlaylist(
                new Playlist(PLAYLIST_ID, getString(R.string.audioplayer_1587136346_2838f78d37_title)));
        final Intent intent = new Intent(this, Audioplayer_1587136346_2838f78d37_PlaylistManager.class);
        intent.setAction(Audioplayer_1587136346_2838f78d37_PlaylistManager.ACTION_EXPAND);
        intent.putExtra(Audioplayer_1587136346_2838f78d37_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audioplayer_1587136346_2838f78d37_files);
        intent.putExtra(Audioplayer_1587136346_2838f78d37_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audioplayer_1587136346_2838f78d37_titles);
        intent.putExtra(Audioplayer_1587136346_2838f78d37_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_1587136346_2838f78d37_descriptions);
        intent.putExtra(Audioplayer_1587136346_2838f78d37_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_1587136346_2838f78d37_track_types);
        intent.putExtra(Audioplayer_1587136346_2838f78d37_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The playlist is saved to PLAYLIST_FILENAME, the same name onCreate loads from.
        intent.putExtra(Audioplayer_1587136346_2838f78d37_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * Asks for the track info of the long-pressed track.
     */
    @Override
    public boolean onLongClick(View view)
    {
        // The cast needs the view's tag to be its AudioItem. Dialog 3 shows before the request for
        // the track's downloadUrl starts, and returning true consumes the long press.
        final AudioItem item = (AudioItem) view.getTag();
        showDialog(3);
        trackRequest = new TrackRequest(this, item.downloadUrl, new Audioplayer15871363462838f78d37Closure16(this, item));
        trackRequest.start();
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                // the info dialog, once its info is ready
                if (!infoReady)
                {
                    // Returning null makes showDialog(2) show nothing.
                    return null;
                }
                return new AlertDialog.Builder(this)
                        .setMessage(infoText)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(true);
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Hands the result of a track request (from its worker thread) to the UI thread.
     */
    static void handOnTrackResult(Audioplayer_1587136346_2838f78d37 activity, AudioItem item, TrackResult result)
    {
        result.handOn(activity,
                new Audioplayer15871363462838f78d37Closure19(activity),
                new Audioplayer15871363462838f78d37Closure18(activity, item),
                new Audioplayer15871363462838f78d37Closure17(activity, item));
    }

    /**
     * Builds the info dialog's text from the track info fields.
     */
    static void buildInfoText(Audioplayer_1587136346_2838f78d37 activity)
    {
        // Each label is followed by its field, in the order shown; fields the request left unset
        // are passed on as null.
        activity.infoText = TrackInfo.describe("Name", activity.infoName, "Title", activity.infoTitle,
                "Author", activity.infoAuthor, "Copyright", activity.infoCopyright, "Comment", activity.infoComment,
                "Description", activity.infoDescription);
    }

    /**
     * Forgets the finished track request.
     */
    static void clearTrackRequest(Audioplayer_1587136346_2838f78d37 activity)
    {
        // trackRequest is private, so outside code clears it only through here.
        activity.trackRequest = null;
    }

    /**
     * Drops the old info dialog, so that the next showDialog(2) builds it anew.
     */
    static void removeInfoDialog(Audioplayer_1587136346_2838f78d37 activity)
    {
        // If the dialog is on screen, removeDialog dismisses it as well.
        activity.removeDialog(2);
    }
}
