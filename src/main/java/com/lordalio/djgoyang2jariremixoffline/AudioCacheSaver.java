package com.lordalio.djgoyang2jariremixoffline;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name;
 * broadcasts SAVED, CANCELLED or ERROR with the extras it was given.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService
{
    static final int NOTIFICATION_ID = 4101;

    /**
     * Set on the main thread and read on the worker thread, hence volatile. Intents handled after
     * onDestroy are answered CANCELLED and write nothing.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The small notification the saver and the updater show while in the foreground,
     * on the "audio_cache" channel (made here if the service has not made it yet).
     */
    static Notification buildNotification(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists only updates its name, so this can run on
            // every call.
            manager.createNotificationChannel(new NotificationChannel("audio_cache", context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.status_saving_cache)).setCategory("service").setSmallIcon(android.R.drawable.stat_notify_sync).setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false).build();
    }

    /**
     * Sends the answer to an intent: the given action with all the intent's extras.
     */
    static void reply(Context context, Intent intent, String action)
    {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService: go to the foreground at once.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        // Queues the intent for onHandleIntent on the worker thread. The foreground call must come
        // first, because a service started with startForegroundService has to enter the foreground
        // within a short time even while earlier intents are still queued.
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
        String filename = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action;
        if (destroyed)
        {
            action = "com.lordalio.djgoyang2jariremixoffline.AudioCacheSaver.broadcast.CANCELLED";
        } else if (map == null)
        {
            // When no map is found, nothing is opened, so an existing file is neither created nor
            // truncated.
            action = "com.lordalio.djgoyang2jariremixoffline.AudioCacheSaver.broadcast.ERROR";
        } else
        {
            // MODE_PRIVATE truncates the existing file. If the write fails part way, the file is
            // left incomplete and the reply is ERROR.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
            {
                map.write(out);
                action = "com.lordalio.djgoyang2jariremixoffline.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException | JSONException e)
            {
                action = "com.lordalio.djgoyang2jariremixoffline.AudioCacheSaver.broadcast.ERROR";
            }
        }
        // Every intent gets exactly one reply, carrying its own extras back so the listener can
        // tell which request it answers.
        reply(this, intent, action);
    }
}
