/*
 * Shows the tracks of one playlist in a grid and, on a long press, a dialog with the track's info.
 * onCreate registers for the playlist manager's broadcasts and asks it to load the saved playlist.
 * A NOT_LOADED answer makes expandPlaylist build the playlist from resource arrays and save it;
 * LOADED or EXPANDED refill the grid from the manager's current playlist. A long press shows
 * progress dialog 3 and starts a TrackRequest. The static helpers at the end act on an activity
 * passed in, so code outside the class can reach its private state through them.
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
 * The launcher: a grid of the tracks of its playlist. A long press shows a track's info.
 */
public class Audioplayer_1587136274_7f94acaaf9 extends DashboardActivity
        implements View.OnLongClickListener
{
    static final String PLAYLIST_ID = "Audioplayer_1587136274_7f94acaaf9";
    static final String PLAYLIST_FILENAME = "Audioplayer_1587136274_7f94acaaf9.playlist";

    // Track info, set by the closures of a track request
    String mAudioErrorMessage;
    String mTrackingID;
    String mGenre;
    String mDate;
    String mBPM;
    String mLabelName;
    String mDownloadUrl;
    /**
     * Gates dialog 2: until this is true, onCreateDialog returns null for that id.
     */
    boolean mFavClicked;
    private String mInfoText = "";
    /**
     * Kept so onDestroy can cancel a request still running; a new long press overwrites it.
     */
    private TrackRequest mTrackRequest;
    /**
     * The adapter gets this same list object, and the receiver refills it in place before
     * notifying the adapter, so the list must not be reassigned.
     */
    private final List<AudioItem> mTracks = new ArrayList<>();

    private final BroadcastReceiver mPlaylistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Audioplayer_1587136274_7f94acaaf9_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
            {
                // With no saved playlist, the grid is filled later, when the EXPANDED broadcast
                // that the filter also accepts arrives.
                expandPlaylist();
                return;
            }
            mTracks.clear();
            mTracks.addAll(Audioplayer_1587136274_7f94acaaf9_PlaylistManager.getCurrentPlaylist().tracks);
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
        recyclerView.setAdapter(new TrackAdapter(mTracks, this));
        IntentFilter filter = new IntentFilter(Audioplayer_1587136274_7f94acaaf9_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1587136274_7f94acaaf9_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1587136274_7f94acaaf9_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // An intent matches a filter only if each of its categories is in the filter, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlaylistReceiver, filter);
        // The receiver is registered before the load starts, so the service's answer cannot arrive
        // unheard.
        startService(Audioplayer_1587136274_7f94acaaf9_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    public void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlaylistReceiver);
        if (mTrackRequest != null)
        {
            mTrackRequest.cancel();
        }
        super.onDestroy();
    }

    /**
     * Builds the playlist from this player's arrays, and saves it, when there is no saved one.
     */
    private void expandPlaylist()
    {
        Audioplayer_1587136274_7f94acaaf9_PlaylistManager.setCurrentPlaylist(
                new Playlist(PLAYLIST_ID, getString(R.string.audioplayer_1587136274_7f94acaaf9_title)));
        final Intent intent = new Intent(this, Audioplayer_1587136274_7f94acaaf9_PlaylistManager.class);
        intent.setAction(Audioplayer_1587136274_7f94acaaf9_PlaylistManager.ACTION_EXPAND);
        intent.putExtra(Audioplayer_1587136274_7f94acaaf9_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audioplayer_1587136274_7f94acaaf9_files);
        intent.putExtra(Audioplayer_1587136274_7f94acaaf9_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audioplayer_1587136274_7f94acaaf9_titles);
        intent.putExtra(Audioplayer_1587136274_7f94acaaf9_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_1587136274_7f94acaaf9_descriptions);
        intent.putExtra(Audioplayer_1587136274_7f94acaaf9_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_1587136274_7f94acaaf9_track_types);
        // Saved under the same file name that onCreate loads from, once the expansion is done.
        intent.putExtra(Audioplayer_1587136274_7f94acaaf9_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audioplayer_1587136274_7f94acaaf9_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * Asks for the track info of the long-pressed track.
     */
    @Override
    public boolean onLongClick(View view)
    {
        // The pressed view's tag must hold its AudioItem, or this cast fails. The progress dialog
        // opens before the request for the track's downloadUrl starts, and returning true consumes
        // the long press.
        final AudioItem item = (AudioItem) view.getTag();
        showDialog(3);
        mTrackRequest = new TrackRequest(this, item.downloadUrl, new Audioplayer15871362747f94acaaf9Closure16(this, item));
        mTrackRequest.start();
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                // the info dialog, once its info is ready
                if (!mFavClicked)
                {
                    // A null here means showDialog(2) shows nothing.
                    return null;
                }
                return new AlertDialog.Builder(this)
                        .setMessage(mInfoText)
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
    static void handOnTrackResult(Audioplayer_1587136274_7f94acaaf9 activity, AudioItem item, TrackResult result)
    {
        result.handOn(activity,
                new Audioplayer15871362747f94acaaf9Closure19(activity),
                new Audioplayer15871362747f94acaaf9Closure18(activity, item),
                new Audioplayer15871362747f94acaaf9Closure17(activity, item));
    }

    /**
     * Builds the info dialog's text from the track info fields.
     */
    static void buildInfoText(Audioplayer_1587136274_7f94acaaf9 activity)
    {
        // Pairs each label with the field after it, in this order; a field the request never set
        // reaches TrackInfo as null.
        activity.mInfoText = TrackInfo.describe("Tracking ID", activity.mTrackingID, "Genre", activity.mGenre,
                "Date", activity.mDate, "BPM", activity.mBPM, "Label", activity.mLabelName, "URL", activity.mDownloadUrl);
    }

    /**
     * Forgets the finished track request.
     */
    static void clearTrackRequest(Audioplayer_1587136274_7f94acaaf9 activity)
    {
        // mTrackRequest is private, so code outside this class can clear it only through this
        // helper.
        activity.mTrackRequest = null;
    }

    /**
     * Drops the old info dialog, so that the next showDialog(2) builds it anew.
     */
    static void removeInfoDialog(Audioplayer_1587136274_7f94acaaf9 activity)
    {
        // removeDialog also dismisses the dialog if it is showing.
        activity.removeDialog(2);
    }
}
