/*
 * Handles SET_DOWNLOADED on the IntentService worker thread. It edits the map registered under the
 * file name, or else a map read from that file. It marks the KEY item downloaded to the file named
 * by PATH and rewrites the whole file. The service goes to the foreground in onStartCommand before
 * any work is done. onDestroy sets a volatile flag that turns a late run into CANCELLED. Each
 * handled intent ends in one AudioCacheSaver.reply.
 */
package com.lordalio.djgoyang2jariremixoffline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME
 * (the map registered under that name, else the file's content) and saves the file;
 * broadcasts SAVED, CANCELLED or ERROR with all the extras it was given.
 */
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService
{
    /**
     * Id of the foreground notification shown while an update runs.
     */
    static final int NOTIFICATION_ID = 4102;

    private volatile boolean destroyed;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService: go to the foreground at once.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is dropped with no broadcast at all.
        if (!"com.lordalio.djgoyang2jariremixoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }
        String filename = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.KEY");
        String path = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.PATH");
        String action;
        try
        {
            // The registered map is edited when there is one, so its status listener sees the
            // change and memory matches the file.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
            {
                // With no registered map, a missing file leaves this map empty, and the written
                // file then holds only this item.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(filename))
                {
                    map.read(in);
                }
                catch (FileNotFoundException e)
                {
                    // No file yet: it will hold just this item.
                }
            }
            // Checked after the possibly slow read; a cancelled run leaves both the map and the
            // file untouched.
            if (destroyed)
            {
                action = "com.lordalio.djgoyang2jariremixoffline.AudioCacheUpdater.broadcast.CANCELLED";
            } else
            {
                // Each setter notifies the status listener with the item's current status. Setting
                // DOWNLOADED last makes the final notification carry DOWNLOADED.
                map.setFileName(key, AudioCacheService.fileNameFromPath(path));
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // MODE_PRIVATE truncates, so the file is replaced by the full map, not appended
                // to.
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
                {
                    map.write(out);
                }
                action = "com.lordalio.djgoyang2jariremixoffline.AudioCacheUpdater.broadcast.SAVED";
            }
        }
        catch (IOException | JSONException e)
        {
            // If writing fails, a registered map keeps the edits made above even though the file
            // does not.
            action = "com.lordalio.djgoyang2jariremixoffline.AudioCacheUpdater.broadcast.ERROR";
        }
        AudioCacheSaver.reply(this, intent, action);
    }
}
