package com.lordalio.djgoyang2jariremixoffline;

import android.app.Activity;

import java.util.Map;

/**
 * The outcome of a TrackRequest: the ID3v2 text frames read, by frame id, or the error code.
 */
final class TrackResult
{
    final int code;
    final Map<String, String> frames;

    TrackResult(int code, Map<String, String> frames)
    {
        this.code = code;
        this.frames = frames;
    }

    /**
     * Hands the result on to the UI thread: the track info when the tag has text frames,
     * else the run for a file without them, or for an unreadable file.
     */
    void handOn(Activity activity, Runnable unreadable, Runnable noTags, final TrackInfoListener listener)
    {
        if (code == TrackRequest.ERROR_UNREADABLE)
        {
            activity.runOnUiThread(unreadable);
        }
        else if (frames.isEmpty())
        {
            activity.runOnUiThread(noTags);
        }
        else
        {
            final TrackInfo trackInfo = new TrackInfo(this);
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onTrackInfo(trackInfo);
                }
            });
        }
    }

    String getFrame(String id)
    {
        String value = frames.get(id);
        return (value != null) ? value : "";
    }
}
