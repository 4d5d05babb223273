/*
 * Runs on the IntentService worker thread: opens the private file named by the FILENAME extra and
 * parses it into a fresh AudioCacheMap sized by AudioCacheService.getDefaultCacheSize(). It then
 * registers that map with AudioCacheService.putCache under the same name. Every outcome becomes
 * one action string, which goes with the original intent to AudioCacheSaver.reply. onDestroy sets
 * the destroyed flag, so a service torn down while parsing reports CANCELLED and does not register
 * the map.
 */
package com.lordalio.djgoyang2jariremixoffline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME into a new map and registers it under that name;
 * broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the extras it was given
 * (FILENAME, MERGE_AND_DELETE).
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService
{
    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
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
        String filename = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.FILENAME");
        String action;
        try (InputStream in = openFileInput(filename))
        {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.read(in);
            // Checked only after the whole file is read, so a destroy during parsing still costs
            // the read but never registers the map.
            if (destroyed)
            {
                action = "com.lordalio.djgoyang2jariremixoffline.AudioCacheLoader.broadcast.CANCELLED";
            } else
            {
                AudioCacheService.putCache(filename, map);
                action = "com.lordalio.djgoyang2jariremixoffline.AudioCacheLoader.broadcast.LOADED";
            }
        }
        catch (FileNotFoundException e)
        {
            // This catch must come before the IOException one, because FileNotFoundException is a
            // subclass of it.
            action = "com.lordalio.djgoyang2jariremixoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException | JSONException e)
        {
            action = "com.lordalio.djgoyang2jariremixoffline.AudioCacheLoader.broadcast.ERROR";
        }
        // Reached on every path, including errors, so the sender always gets a broadcast.
        AudioCacheSaver.reply(this, intent, action);
    }
}
