/*
 * Holds a playlist and two helpers that produce one. PlaylistExpander builds the tracks from
 * parallel string arrays; its tracks become raw-resource URIs. PlaylistStore saves a playlist to a
 * private JSON file, or loads one back, and stamps it with the time of saving. Both helpers keep a
 * volatile state that another thread may set to CANCELLED. They check it between steps, and a
 * cancelled run returns quietly without touching its result. A store's playlist is replaced only
 * after a load succeeds completely.
 */
package com.lordalio.djgoyang2jariremixoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
class Playlist
{
    /** Tracks named in the playlist arrays are raw resources of the app. */
    static final String TRACK_URI_PREFIX = "android.resource://com.lordalio.djgoyang2jariremixoffline/raw/";

    /**
     * Id and title are final and required; load fails when either is missing from the file.
     */
    final String id;
    final String title;
    String description;
    String author;
    String artwork;
    String category;
    String album;
    String source;
    String landingActivity;
    /**
     * Stored as a plain number; read back as 0 when absent.
     */
    int serviceCounter;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title)
    {
        this.id = id;
        this.title = title;
    }

    /**
     * Stores a playlist, its metadata, its tracks and a timestamp in a private file of the app.
     */
    static class PlaylistStore
    {
        /**
         * Moves PENDING, then LOADING or SAVING, then DONE or FAILED. CANCELLED is set only from
         * outside.
         */
        enum State { PENDING, LOADING, SAVING, DONE, CANCELLED, FAILED }

        /** May be set to CANCELLED from another thread to stop a load or save. */
        volatile State state = State.PENDING;
        /**
         * Holds the time of the last save, or the value read back by the last successful load.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistStore()
        {
        }

        PlaylistStore(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file line by line, parses it as JSON, and builds a new Playlist before
         * swapping it in. Cancellation is checked after each line and before each track. A
         * cancelled load returns with the old playlist and timestamp unchanged and the state left
         * at CANCELLED.
         */
        void load(Context context, String filename) throws IOException
        {
            state = State.LOADING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8")))
            {
                // readLine drops line breaks, which is harmless because JSON needs none between
                // tokens.
                for (String line; (line = reader.readLine()) != null && state != State.CANCELLED; )
                    text.append(line);
                if (state == State.CANCELLED)
                    return;
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist(json.getString("id"), json.getString("title"));
                // Missing keys come back as null. save leaves out null fields, since Android's
                // JSONObject.put with null removes the key, so a null field round-trips as null.
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.category = json.optString("category", null);
                loaded.album = json.optString("album", null);
                loaded.source = json.optString("source", null);
                loaded.landingActivity = json.optString("landingActivity", null);
                loaded.serviceCounter = json.optInt("serviceCounter");
                // getJSONArray and getLong throw when the key is missing, which ends in FAILED.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++)
                {
                    if (state == State.CANCELLED)
                        return;
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("name", null),
                                                    track.optString("description", null),
                                                    track.optString("downloadUrl", null),
                                                    track.optString("trackingId", null),
                                                    track.optString("trackType", null)));
                }
                timestamp = json.getLong("timestamp");
                // Assigned only after every field and track has parsed, so a failure partway keeps
                // the previous playlist.
                playlist = loaded;
                state = State.DONE;
            }
            catch (JSONException e)
            {
                // JSON errors are wrapped, so callers deal with IOException alone; either way the
                // state ends FAILED.
                state = State.FAILED;
                throw new IOException(e);
            }
            catch (IOException e)
            {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Needs a playlist, from the constructor or an earlier load. Cancellation is checked only
         * while building the track array; once writing starts, the save runs to the end.
         */
        void save(Context context, String filename) throws IOException
        {
            state = State.SAVING;
            try
            {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks)
                {
                    if (state == State.CANCELLED)
                        return;
                    tracks.put(new JSONObject().put("name", item.name)
                                               .put("description", item.description)
                                               .put("downloadUrl", item.downloadUrl)
                                               .put("trackingId", item.trackingId)
                                               .put("trackType", item.trackType));
                }
                // Taken at save time and kept in both the file and this store, so a later load
                // reads back the same value.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                                                  .put("id", playlist.id)
                                                  .put("title", playlist.title)
                                                  .put("description", playlist.description)
                                                  .put("author", playlist.author)
                                                  .put("artwork", playlist.artwork)
                                                  .put("category", playlist.category)
                                                  .put("album", playlist.album)
                                                  .put("source", playlist.source)
                                                  .put("landingActivity", playlist.landingActivity)
                                                  .put("serviceCounter", playlist.serviceCounter)
                                                  .put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier content of the file.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = State.DONE;
            }
            catch (JSONException e)
            {
                state = State.FAILED;
                throw new IOException(e);
            }
            catch (IOException e)
            {
                state = State.FAILED;
                throw e;
            }
        }

        Playlist getPlaylist(Context context)
        {
            return playlist;
        }

        boolean isLoading()
        {
            return state == State.LOADING;
        }

        boolean isSaving()
        {
            return state == State.SAVING;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        boolean isFailed()
        {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a playlist's tracks from the string arrays of its files, titles, descriptions and track types.
     */
    static class PlaylistExpander
    {
        private enum State { PENDING, EXPANDING, DONE, CANCELLED }

        final String id;
        final String title;
        String description;
        String author;
        String artwork;
        String category;
        String album;
        String source;
        String landingActivity;
        int serviceCounter;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so that cancel from another thread is seen by the loop in expand.
         */
        private volatile State state = State.PENDING;

        PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /**
         * The four arrays are parallel and indexed by files. The other three must be at least as
         * long as files, or indexing throws. A cancel before the call, or between tracks, returns
         * with the tracks added so far.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            if (state == State.CANCELLED)
                return this;
            state = State.EXPANDING;
            for (int i = 0; i < files.length; i++)
            {
                if (state == State.CANCELLED)
                    return this;
                // The play URI is the raw-resource prefix plus the file name. The bare file name
                // doubles as the tracking id.
                tracks.add(new AudioItem(titles[i], descriptions[i], TRACK_URI_PREFIX + files[i], files[i], trackTypes[i]));
            }
            state = State.DONE;
            return this;
        }

        /**
         * Copies the metadata and track references at the time of the call, whatever the state. A
         * cancelled expander yields a partial track list.
         */
        Playlist toPlaylist()
        {
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.album = album;
            playlist.source = source;
            playlist.landingActivity = landingActivity;
            playlist.serviceCounter = serviceCounter;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        boolean isPending()
        {
            return state == State.PENDING;
        }

        boolean isExpanding()
        {
            return state == State.EXPANDING;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /**
         * Works from any thread; expand checks it before each track.
         */
        void cancel()
        {
            state = State.CANCELLED;
        }
    }
}
