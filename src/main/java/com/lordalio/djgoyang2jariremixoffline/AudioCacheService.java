/*
 * Keeps download state for audio URLs in an AudioCacheMap bound to one current cache filename, and
 * runs the side work of that state through other services: FileDownloader fetches files,
 * AudioCacheLoader and AudioCacheSaver read and write cache files, and AudioCacheUpdater records
 * finished downloads in cache files that are no longer current. Requests arrive through the public
 * methods, a binder or onStartCommand actions. The results come back as local broadcasts to four
 * inner receivers, which update currentCache and send the service's own AudioCache broadcasts. A
 * static registry shares maps by filename, and pendingSaveFilename and loadingFilename stop a save
 * or load from being requested twice while one is running. onCreate must run before anything
 * broadcasts, because it sets localBroadcastManager.
 */
package com.lordalio.djgoyang2jariremixoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rule kept throughout: currentCache is the map for currentFilename, and currentFilename is ""
 * until a file is chosen; after onDestroy currentCache is null, so nearly every method checks for
 * null first.
 */
@SuppressWarnings({"WeakerAccess", "ConstantConditions"})
public class AudioCacheService extends Service implements AudioCacheController
{
    // Passed as the first constructor argument to every AudioCacheMap this class creates: in the
    // constructor, in switchToFile and in onCreate.
    public static final int DEFAULT_CACHE_SIZE = 1024;

    // Static registry of maps keyed by non-empty cache filename, shared across service instances;
    // it stays null until the first putCache, so getCache returns null before then.
    private static Map<String, AudioCacheMap> cacheMaps;

    // Empty means no file has been chosen yet; setCurrentFilename treats that case as a first
    // switch and merges the existing entries into the target file.
    private String currentFilename = "";
    // Name of the file whose save request is in flight; startSaving refuses a second request for
    // the same name until the saver receiver resets this to "". Null until onCreate sets it.
    private String pendingSaveFilename;
    // File to load once the pending save finishes; "" means none, and startLoading clears it when
    // it loads the same name.
    private String queuedFilename = "";
    // Name of the file whose load request is in flight, so startLoading skips a duplicate; the
    // loader receiver resets it to "" on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for that name.
    private String loadingFilename;
    // Set on every status change and after a loaded file is applied; compared with lastSaveTime to
    // decide whether a save is needed.
    private long lastChangeTime;
    // Set only when the saver reports SAVED for the pending file. For example, a change at 1000
    // and a save at 900 leave unsaved changes, so saveIfChanged starts a save.
    private long lastSaveTime;
    private AudioCacheMap currentCache;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // Package-private and set in onCreate; the broadcast helpers use it without a null check.
    LocalBroadcastManager localBroadcastManager;
    // URLs whose download this service started or saw reported as DOWNLOADING; removeDownloading
    // sets it back to null when it empties, so readers must check for null.
    private Set<String> downloadingUrls;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    // Number of downloads counted against the foreground notification: showForegroundNotification
    // adds one per dispatched download, and finishDownload takes one away and never lets it drop
    // below zero.
    private int activeDownloadCount;
    // Optional extra listener; when non-null, cacheListener calls it after sending its own
    // broadcast for each status change.
    private AudioCacheController.StatusListener statusListener;

    // Attached to each map this service uses; a deletion the map reports becomes a DELETED
    // broadcast, and a failed one becomes an ERROR broadcast whose message names the path.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(String url, String path, boolean deleted)
        {
            if (deleted)
            {
                broadcastDeleted(url, path);
                return;
            }
            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
        }

    };
    // Attached as statusListener of the current map; each status change marks the cache as
    // changed, then announces the URL and the status enum name.
    private AudioCacheController.StatusListener cacheListener = new AudioCacheController.StatusListener()
    {
        @Override
        public final void onStatusChanged(String url, CacheItem.Status status)
        {
            // This timestamp drives saveIfChanged, so changes made through the map are persisted
            // when downloads finish or the service is destroyed.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lordalio.djgoyang2jariremixoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.STATUS", status.name());
            intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null)
            {
                statusListener.onStatusChanged(url, status);
            }
        }

    };

    // Creates a map at once so that the accessors work even before onCreate; its statusListener is
    // attached only in onCreate or switchToFile.
    public AudioCacheService()
    {
        currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    }

    static int getDefaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    // A null or empty key does nothing at all. A null map removes the entry under that key, and
    // the registry is created on first use even when the call only removes.
    public static void putCache(String s, AudioCacheMap audiocachemap)
    {
        if (s != null && s.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (audiocachemap != null)
            {
                cacheMaps.put(s, audiocachemap);
                return;
            }
            cacheMaps.remove(s);
        }
    }

    // Returns null for a null or empty key, or while the registry has not been created yet.
    public static AudioCacheMap getCache(String s)
    {
        return s != null && s.length() > 0 && cacheMaps != null ? cacheMaps.get(s) : null;
    }

    // Remembers that a cache file does not exist so it is not merged again.
    private static void markNotFound(Context context, String s)
    {
        // Does nothing for a null or empty name. The flag is stored under "notfound_" plus the
        // name, which is the same key mergeAndDeleteCache reads; apply() writes it in the
        // background.
        if (s != null && s.length() > 0)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_".concat(String.valueOf(s)), true);
                    editor.apply();
                }
            }
        }
    }

    // Returns the part after the last forward slash, looking for a backslash only when there is no
    // forward slash. For example, "/music/a.mp3" gives "a.mp3", "C:\x\y.mp3" gives "y.mp3", "dir/"
    // gives "", and a null path gives "".
    static String fileNameFromPath(String s)
    {
        if (s == null)
        {
            return "";
        }
        int lastIndexOf = s.lastIndexOf('/');
        if (lastIndexOf < 0)
        {
            lastIndexOf = s.lastIndexOf('\\');
        }
        if (lastIndexOf >= 0)
        {
            lastIndexOf++;
            s = s.substring(lastIndexOf);
        }
        return s;
    }

    // Creates the set lazily, because removeDownloading drops it to null once it empties.
    private void addDownloading(String s)
    {
        if (downloadingUrls == null)
        {
            downloadingUrls = new ArraySet<>();
        }
        downloadingUrls.add(s);
    }

    private void removeDownloading(String s)
    {
        if (downloadingUrls != null)
        {
            downloadingUrls.remove(s);
            if (downloadingUrls.isEmpty())
            {
                downloadingUrls = null;
            }
        }
    }

    // Called once for each tracked download that completes, is cancelled or fails. With two
    // downloads the count goes 2→1, which does nothing, then 1→0, which saves any changes and
    // removes the foreground notification.
    private void finishDownload()
    {
        activeDownloadCount--;
        if (activeDownloadCount <= 0)
        {
            // Clamping to zero keeps extra calls, such as those for broadcasts about untracked
            // current-file downloads, from making the count negative.
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    // The builder is created once and reused, so PROGRESS updates change its content text and
    // progress in place. Its "audio_cache" channel is the one onCreate creates on Android O and
    // later.
    private NotificationCompat.Builder getDownloadNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache")).setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    private boolean hasUnsavedChanges()
    {
        // Strictly greater, so a change stamped in the same millisecond as the last save counts as
        // saved.
        return lastChangeTime > lastSaveTime;
    }

    final boolean isDownloading(String s)
    {
        return downloadingUrls != null && s != null && downloadingUrls.contains(s);
    }

    // Saves currentCache under the given name, which may differ from currentFilename;
    // setCurrentFilename uses this to write the old map under the old name before switching.
    private void saveCache(String s)
    {
        startSaving(s, currentCache);
    }

    // Has no effect while currentFilename is empty, because startSaving ignores empty names.
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaving(currentFilename, currentCache);
        }
    }

    // Each call counts one more active download. Calling startForeground again with the same id
    // replaces the notification rather than adding a second one.
    private void showForegroundNotification(Notification notification)
    {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void startSaving(String s, AudioCacheMap audiocachemap)
    {
        // Skips the request when the name is empty, the map is null, or a save under the same name
        // is already pending. A request for a different name replaces pendingSaveFilename, so the
        // saver receiver acts only on the result for the latest name.
        if (s != null && s.length() > 0 && audiocachemap != null && !s.equals(pendingSaveFilename))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Places the map in the static registry under the same filename the saver is given in
            // its intent.
            putCache(s, audiocachemap);
            intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.FILENAME", s);
            pendingSaveFilename = s;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Asks the updater to mark a download as finished in a cache file that is not the current one.
    private void startUpdater(String s, String s1, String s2, Intent intent)
    {
        // All three values are required: the cache filename the download belongs to, the URL key
        // and the downloaded path. If any is missing, nothing is sent.
        if (s != null && !s.isEmpty() && s1 != null && !s1.isEmpty() && s2 != null && !s2.isEmpty())
        {
            Intent intent1 = new Intent("com.lordalio.djgoyang2jariremixoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null)
            {
                // The downloader broadcast's extras are copied first, so the three extras put
                // afterwards replace any copied value with the same key.
                intent1.putExtras(intent.getExtras());
            }
            intent1.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.AUDIO_CACHE_FILENAME", s);
            intent1.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.KEY", s1);
            intent1.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.PATH", s2);
            ContextCompat.startForegroundService(this, intent1);
        }
    }

    // When nothing is registered under the name, a fresh map is created, optionally merged with
    // the previous one, registered and then loaded from disk. When the loader later reports LOADED
    // for this same current file, its receiver calls back here with merge set, and whatever map is
    // registered under the name then takes over.
    private void switchToFile(String filename, boolean merge)
    {
        AudioCacheMap audiocachemap = getCache(filename);
        if (audiocachemap == null)
        {
            AudioCacheMap previousCache = currentCache;
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            if (merge && previousCache != null)
            {
                currentCache.mergeFrom(previousCache);
            }
            currentCache.statusListener = cacheListener;
            putCache(filename, currentCache);
            startLoading(filename);
        } else
        {
            // A map found in the registry may have been created elsewhere, so both listeners are
            // rewired before it becomes current.
            audiocachemap.deleteListener = deleteListener;
            audiocachemap.statusListener = cacheListener;
            // The identity check avoids merging a map with itself when the registered map is
            // already the current one.
            if (merge && currentCache != null && audiocachemap != currentCache)
            {
                audiocachemap.mergeFrom(currentCache);
            }
            currentCache = audiocachemap;
        }
        currentFilename = filename;
    }

    // Merges a loaded cache file into the current cache and deletes that file.
    private boolean mergeAndDelete(String s)
    {
        // Refuses the current file, since merging it into itself and deleting it would throw away
        // the live cache.
        if (s != null && s.length() > 0 && !s.equals(currentFilename))
        {
            // Works only when a map is registered under that name; otherwise it returns false and
            // the loader receiver sends nothing.
            AudioCacheMap audiocachemap = getCache(s);
            if (audiocachemap != null)
            {
                audiocachemap.deleteListener = deleteListener;
                audiocachemap.statusListener = cacheListener;
                // Merges the current map into the loaded one via mergeFrom; the loaded map object
                // then becomes current and is registered under currentFilename, so the name of the
                // live file stays the same.
                if (audiocachemap != currentCache && currentCache != null)
                {
                    audiocachemap.mergeFrom(currentCache);
                }
                currentCache = audiocachemap;
                putCache(currentFilename, currentCache);
                // The path is resolved in the app's private files directory; deletion runs as a
                // background FileDeleteTask, and only a failure is reported, as an ERROR
                // broadcast.
                File file = getFileStreamPath(s);
                final String path = file.getAbsolutePath();
                if (file.exists())
                {
                    (new FileDeleteTask(new FileDeleteTask.Callback()
                    {
                        @Override
                        public final void onComplete(boolean deleted)
                        {
                            if (!deleted)
                            {
                                broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    })).execute(new String[] {
                        path
                    });
                }
                // The name is flagged as not found and dropped from the registry, so
                // mergeAndDeleteCache will not ask the loader for this file again.
                markNotFound(this, s);
                if (s != null && s.length() > 0 && cacheMaps != null)
                {
                    cacheMaps.remove(s);
                }
                return true;
            }
        }
        return false;
    }

    private void broadcastAlreadyInCache(String s, String s1)
    {
        // Like every broadcast here, it carries CATEGORY_DEFAULT, so a receiver's IntentFilter
        // must include that category or the broadcast will not match it.
        Intent intent = new Intent();
        intent.setAction("com.lordalio.djgoyang2jariremixoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.FROM_URI", s);
        intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.TO_PATH", s1);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.lordalio.djgoyang2jariremixoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.FILENAME", s);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.lordalio.djgoyang2jariremixoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.FROM_URI", s);
        intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.TO_PATH", s1);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.lordalio.djgoyang2jariremixoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.FROM_URI", s);
        intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.TO_PATH", s1);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Sends an ERROR with an empty FILE and no ERROR_MESSAGE extra; receivers can tell it from
    // broadcastErrorMessage by the missing message.
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.lordalio.djgoyang2jariremixoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.lordalio.djgoyang2jariremixoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.ERROR_MESSAGE", s1);
        intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.FILE", s);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.lordalio.djgoyang2jariremixoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.FILENAME", s);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Acts only on items that are QUEUED or DOWNLOADING. The status does not change here; it
    // becomes CANCELLED when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
    public final void cancelDownload(String s)
    {
        if (currentCache != null && s != null && s.length() > 0)
        {
            CacheItem.Status status = currentCache.getStatus(s);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                Intent intent = new Intent("com.lordalio.djgoyang2jariremixoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.FROM_URI", s);
                intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    // Returns true once the request is accepted, meaning the URL is downloaded and storage is
    // available, even if the path is empty or the later background delete fails; it returns false
    // otherwise.
    public final boolean deleteCachedFile(final String url)
    {
        if (currentCache != null && url != null && url.length() > 0 && StorageHelper.isAvailable() && currentCache.isDownloaded(url))
        {
            final String path = currentCache.getFilePath(url);
            if (path != null && path.length() > 0)
            {
                // An existing file is deleted in the background, and the item goes back to READY
                // and not-downloaded only when the delete succeeds, followed by a DELETED
                // broadcast. A file that is already missing is reset at once, with no broadcast.
                if ((new File(path)).exists())
                {
                    (new FileDeleteTask(new FileDeleteTask.Callback()
                    {
                        @Override
                        public final void onComplete(boolean deleted)
                        {
                            if (deleted)
                            {
                                currentCache.setDownloaded(url, false);
                                currentCache.setStatus(url, CacheItem.Status.READY);
                                broadcastDeleted(url, path);
                                return;
                            }
                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                        }
                    })).execute(new String[] {
                        path
                    });
                } else
                {
                    currentCache.setDownloaded(url, false);
                    currentCache.setStatus(url, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    // Shorthand for startDownload with no overwrite, no autoplay and no autoplay intent.
    public final boolean download(String s)
    {
        return startDownload(s, false, false, null);
    }

    // Falls back to CacheItem.empty() after onDestroy, when there is no current map.
    public final CacheItem getCacheItem(String s)
    {
        if (currentCache != null)
        {
            return currentCache.getItem(s);
        } else
        {
            return CacheItem.empty();
        }
    }

    public final String getCacheDirectory()
    {
        if (currentCache != null)
        {
            return currentCache.getDirectory();
        } else
        {
            return "";
        }
    }

    public final String getCacheFileName(String s)
    {
        if (currentCache != null)
        {
            return currentCache.getFileName(s);
        } else
        {
            return "";
        }
    }

    public final String getFilePath(String s)
    {
        if (currentCache != null)
        {
            return currentCache.getFilePath(s);
        } else
        {
            return "";
        }
    }

    // Answers whether the map holds an entry for the URL at all, in any status; isInCache instead
    // asks whether the item is marked downloaded.
    public final boolean isCached(String s)
    {
        if (currentCache != null)
        {
            return currentCache.contains(s);
        } else
        {
            return false;
        }
    }

    public final boolean isInCache(String s)
    {
        if (currentCache != null)
        {
            return currentCache.isDownloaded(s);
        } else
        {
            return false;
        }
    }

    // Skips names already flagged as not found, as well as the current file. The loader request
    // carries MERGE_AND_DELETE, so AudioCacheLoaderReceiver sends the result to mergeAndDelete.
    // loadingFilename is not set, so this request is not deduplicated against startLoading.
    public final void mergeAndDeleteCache(String s)
    {
        if (s.length() > 0)
        {
            boolean notFound = false;
            SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                notFound = sharedPreferences.getBoolean("notfound_".concat(String.valueOf(s)), false);
            }
            if (!notFound && !s.equals(currentFilename))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.FILENAME", s);
                intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; the builder's "audio_cache" channel
        // id needs this channel there. It is created at low importance and kept off the lock
        // screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // After onDestroy currentCache is null, and a shared EMPTY map is also replaced, so that
        // the status listener is attached to a map this service owns.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
        {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        currentCache.statusListener = cacheListener;
        // Each receiver is registered only once, guarded by its null field; onDestroy unregisters
        // it and sets the field back to null, so a later onCreate registers it again.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lordalio.djgoyang2jariremixoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lordalio.djgoyang2jariremixoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lordalio.djgoyang2jariremixoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lordalio.djgoyang2jariremixoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lordalio.djgoyang2jariremixoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lordalio.djgoyang2jariremixoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lordalio.djgoyang2jariremixoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lordalio.djgoyang2jariremixoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Resetting the marker here lets the first save after registration go ahead.
            pendingSaveFilename = "";
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lordalio.djgoyang2jariremixoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lordalio.djgoyang2jariremixoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lordalio.djgoyang2jariremixoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lordalio.djgoyang2jariremixoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Resetting the marker here lets the first load after registration go ahead.
            loadingFilename = "";
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lordalio.djgoyang2jariremixoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lordalio.djgoyang2jariremixoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lordalio.djgoyang2jariremixoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first so that no result broadcasts reach this service while
        // it is being torn down.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the pending name lets the saveIfChanged call below start a save even for
            // the file whose earlier save was still in flight.
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must come before currentCache is set to null, since startSaving ignores a null map.
        saveIfChanged();
        if (currentCache != null)
        {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        // Dispatches on the action. START only starts the service. SAVE_CACHE and LOAD_CACHE fall
        // back to currentFilename when no FILENAME extra is given, and SAVE_CACHE with
        // ONLY_IF_CHANGED skips the save when nothing has changed since the last one.
        String s = intent.getAction();
        if (!s.equals("com.lordalio.djgoyang2jariremixoffline.AudioCache.action.START"))
        {
            if (s.equals("com.lordalio.djgoyang2jariremixoffline.AudioCache.action.SAVE_CACHE"))
            {
                String s1 = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.FILENAME");
                if ((s1 == null || s1.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                {
                    s1 = currentFilename;
                }
                if (!intent.getBooleanExtra("com.lordalio.djgoyang2jariremixoffline.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                {
                    saveCache(s1);
                }
            } else if (s.equals("com.lordalio.djgoyang2jariremixoffline.AudioCache.action.LOAD_CACHE"))
            {
                String s1 = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.FILENAME");
                startLoading((s1 == null || s1.length() == 0) && currentFilename != null && currentFilename.length() > 0 ? currentFilename : s1);
            } else if (!s.equals("com.lordalio.djgoyang2jariremixoffline.AudioCache.action.SET_ITEM"))
            {
                if (s.equals("com.lordalio.djgoyang2jariremixoffline.AudioCache.action.DOWNLOAD"))
                {
                    startDownload(intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.FROM_URI"), intent.getBooleanExtra("com.lordalio.djgoyang2jariremixoffline.extra.OVERWRITE", false), intent.getBooleanExtra("com.lordalio.djgoyang2jariremixoffline.extra.AUTOPLAY", false), intent.getParcelableExtra("com.lordalio.djgoyang2jariremixoffline.extra.AUTOPLAY_INTENT"));
                } else if (s.equals("com.lordalio.djgoyang2jariremixoffline.AudioCache.action.DELETE"))
                {
                    deleteCachedFile(intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.FROM_URI"));
                }
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start requests are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    // An empty name is ignored and the current name is a no-op. The first choice of a file merges
    // the default map into it, so entries recorded before any file was chosen are kept. Otherwise,
    // changing from "a" to "b" registers and saves the map as "a", then switches to "b" without
    // merging.
    public final void setCurrentFilename(String s)
    {
        if (s.length() > 0)
        {
            if (currentCache != null)
            {
                if (s.equals(currentFilename))
                {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0)
                {
                    switchToFile(s, true);
                    return;
                }
                putCache(currentFilename, currentCache);
                saveCache(currentFilename);
            }
            switchToFile(s, false);
        }
    }

    // This and the three setters below delegate to the current map and do nothing after onDestroy.
    public final void setItemDownloaded(String url, boolean downloaded)
    {
        if (currentCache != null)
        {
            currentCache.setDownloaded(url, downloaded);
        }
    }

    public final void setItemSize(String url, int size)
    {
        if (currentCache != null)
        {
            currentCache.setSize(url, size);
        }
    }

    public final void setItemSizeAndStatus(String url, int size, CacheItem.Status status)
    {
        if (currentCache != null)
        {
            currentCache.setSizeAndStatus(url, size, status);
        }
    }

    public final void setItemStatus(String url, CacheItem.Status status)
    {
        if (currentCache != null)
        {
            currentCache.setStatus(url, status);
        }
    }

    // Returns true when the URL is already tracked, when it is already downloaded and its file
    // exists (unless overwrite is set), or when a download was dispatched. It returns false when
    // there is no map, the URL is empty, or storage is unavailable. A downloaded item whose file
    // is missing is downloaded again.
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isDownloading(url))
        {
            return true;
        }
        if (currentCache != null && url != null && url.length() > 0)
        {
            if (!overwrite && currentCache.isDownloaded(url))
            {
                String path = currentCache.getFilePath(url);
                if (new File(path).exists())
                {
                    currentCache.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
            if (StorageHelper.isAvailable())
            {
                // Setting QUEUED goes through cacheListener, so a STATUS_CHANGE broadcast goes out
                // and the cache counts as changed before the downloader starts.
                currentCache.setStatus(url, CacheItem.Status.QUEUED);
                new File(currentCache.getDirectory()).mkdirs();
                // A file name is created for each request, and the TO_PATH extra is read back from
                // the map after it is stored.
                String fileName = currentCache.createFileName(url);
                currentCache.setFileName(url, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.FROM_URI", url);
                intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.TO_PATH", currentCache.getFilePath(url));
                intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache file current at this moment;
                // FileDownloaderReceiver compares the tag with currentFilename to find out whether
                // the result belongs to a file switched away from since.
                intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                    intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.lordalio.djgoyang2jariremixoffline.extra.UNACCEPTABLE_MIME_TYPES", list);
                // The notification, and with it the active count, is raised before the downloader
                // starts, so finishDownload has a count to decrement when the result arrives.
                showForegroundNotification(getDownloadNotificationBuilder().setContentText("").build());
                startService(intent);
                addDownloading(url);
                return true;
            }
        }
        return false;
    }

    // Skips the request when the name is empty or already being loaded. A queued request for the
    // same name is cleared, since this load satisfies it.
    final void startLoading(String s)
    {
        if (s != null && s.length() > 0 && !s.equals(loadingFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.FILENAME", s);
            loadingFilename = s;
            startService(intent);
            if (s.equals(queuedFilename))
            {
                queuedFilename = "";
            }
        }
    }

    // Handles the results of startUpdater for downloads whose cache file was no longer current.
    // SAVED fires the autoplay intent if one was requested, then announces DOWNLOADED; if the URL
    // was still tracked, it also closes out that download. CANCELLED and ERROR only close out a
    // tracked download.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lordalio.djgoyang2jariremixoffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String s1 = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.PATH");
                    if (intent.getBooleanExtra("com.lordalio.djgoyang2jariremixoffline.extra.AUTOPLAY", false))
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.lordalio.djgoyang2jariremixoffline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                // A PendingIntent already cancelled by its creator throws
                                // CanceledException, which is ignored here; the download is still
                                // reported.
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    if (isDownloading(key))
                    {
                        removeDownloading(key);
                        broadcastDownloaded(key, s1);
                        finishDownload();
                        return;
                    }
                    broadcastDownloaded(key, s1);
                }
                return;
            }
            if ("com.lordalio.djgoyang2jariremixoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key))
                {
                    removeDownloading(key);
                    finishDownload();
                }
                return;
            }
            if ("com.lordalio.djgoyang2jariremixoffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key))
                {
                    removeDownloading(key);
                    finishDownload();
                }
            }
        }
    }


    // Mirrors FileDownloader broadcasts into the cache. An event counts when it belongs to the
    // current file, judged by the AUDIO_CACHE_FILENAME tag, or when the current map already holds
    // the URL. currentCache is used without a null check, so this relies on it being set while the
    // receiver is registered.
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.lordalio.djgoyang2jariremixoffline.FileDownloader.broadcast.DOWNLOADING".equals(s))
            {
                String url = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentFile || currentCache.contains(url)))
                {
                    String s1 = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.TO_PATH");
                    // Re-adding the URL to the tracked set covers downloads this instance did not
                    // start itself, so later results for them are recognised.
                    currentCache.setStatus(url, CacheItem.Status.DOWNLOADING);
                    addDownloading(url);
                    Intent intent1 = new Intent();
                    intent1.setAction("com.lordalio.djgoyang2jariremixoffline.AudioCache.broadcast.DOWNLOADING");
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.FROM_URI", url);
                    intent1.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.TO_PATH", s1);
                    localBroadcastManager.sendBroadcast(intent1);
                }
            }
            if ("com.lordalio.djgoyang2jariremixoffline.FileDownloader.broadcast.DOWNLOADED".equals(s))
            {
                String url = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (isCurrentFile || currentCache.contains(url))
                    {
                        String s2 = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.TO_PATH");
                        currentCache.setDownloaded(url, true);
                        currentCache.setStatus(url, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.lordalio.djgoyang2jariremixoffline.extra.AUTOPLAY", false))
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.lordalio.djgoyang2jariremixoffline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // Read before removeDownloading, because the removal makes isDownloading
                        // false; current-file results always finish a download, others only when
                        // tracked.
                        boolean finishesDownload = isCurrentFile || isDownloading(url);
                        removeDownloading(url);
                        broadcastDownloaded(url, s2);
                        if (finishesDownload)
                        {
                            finishDownload();
                        }
                    }
                    // A download tagged with another cache file is also recorded in that file
                    // through the updater, even when the current map has just been updated too.
                    if (!isCurrentFile)
                    {
                        String s2 = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.TO_PATH");
                        startUpdater(cacheFilename, url, s2, intent);
                    }
                }
                return;
            }
            if ("com.lordalio.djgoyang2jariremixoffline.FileDownloader.broadcast.PROGRESS".equals(s))
            {
                String url = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentFile || currentCache.contains(url)))
                {
                    long progressBytes = intent.getLongExtra("com.lordalio.djgoyang2jariremixoffline.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.lordalio.djgoyang2jariremixoffline.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.TO_PATH");
                    // Only the last path segment is shown, for example "song.mp3" from
                    // "/data/cache/song.mp3"; the byte counts go to setProgress as ints.
                    String name = path != null ? fileNameFromPath(path) : "";
                    Notification notification = getDownloadNotificationBuilder().setContentText(name).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.lordalio.djgoyang2jariremixoffline.FileDownloader.broadcast.CANCELLED".equals(s))
            {
                String url = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentFile || currentCache.contains(url)))
                {
                    // The status changes to CANCELLED whenever the event counts, but the
                    // foreground count falls only for current-file or tracked downloads.
                    currentCache.setStatus(url, CacheItem.Status.CANCELLED);
                    if (isCurrentFile || isDownloading(url))
                    {
                        removeDownloading(url);
                        finishDownload();
                    }
                }
                return;
            }
            if ("com.lordalio.djgoyang2jariremixoffline.FileDownloader.broadcast.ERROR".equals(s))
            {
                String url = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrentFile || currentCache.contains(url)))
                {
                    currentCache.setStatus(url, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on without a FILE extra; without
                    // one, broadcastError sends a generic ERROR.
                    if (message != null && message.length() > 0)
                    {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.lordalio.djgoyang2jariremixoffline.AudioCache.broadcast.ERROR");
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        intent1.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.ERROR_MESSAGE", message);
                        localBroadcastManager.sendBroadcast(intent1);
                    } else
                    {
                        broadcastError();
                    }
                    if (isCurrentFile || isDownloading(url))
                    {
                        removeDownloading(url);
                        finishDownload();
                    }
                }
            }
        }
    }


    // Handles results of loader requests. LOADED with MERGE_AND_DELETE goes to mergeAndDelete; a
    // plain LOADED is applied only when it is for the current file, so loads for files switched
    // away from are ignored.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lordalio.djgoyang2jariremixoffline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    if (intent.getBooleanExtra("com.lordalio.djgoyang2jariremixoffline.extra.MERGE_AND_DELETE", false))
                    {
                        if (mergeAndDelete(filename))
                        {
                            // The merged map has not been saved yet, so marking it changed makes
                            // the next saveIfChanged persist the merge.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            return;
                        }
                    } else if (filename.equals(currentFilename))
                    {
                        // Passing merge keeps the entries gathered while the load was running
                        // instead of dropping them.
                        switchToFile(filename, true);
                        if (filename.equals(queuedFilename))
                        {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.lordalio.djgoyang2jariremixoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.lordalio.djgoyang2jariremixoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.FILENAME");
                // A merge request for a file that does not exist is flagged, so
                // mergeAndDeleteCache does not ask for it again; no error is broadcast.
                if (intent.getBooleanExtra("com.lordalio.djgoyang2jariremixoffline.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            if ("com.lordalio.djgoyang2jariremixoffline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.FILENAME");
                // Errors on merge requests are silent; only the tracked load raises an ERROR
                // broadcast.
                if (!intent.getBooleanExtra("com.lordalio.djgoyang2jariremixoffline.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }


    // Results are matched against pendingSaveFilename, so results for a replaced or unknown name
    // are ignored. On SAVED, the save time makes hasUnsavedChanges false until the next change. On
    // CANCELLED or ERROR, the save time is left as it was, so the changes stay unsaved and the
    // next saveIfChanged tries again.
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lordalio.djgoyang2jariremixoffline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename))
                {
                    lastSaveTime = System.currentTimeMillis();
                    Intent intent1 = new Intent();
                    intent1.setAction("com.lordalio.djgoyang2jariremixoffline.AudioCache.broadcast.SAVED");
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(intent1);
                    // Clearing the pending name before loading a queued file lets a later save for
                    // the same name be requested again.
                    pendingSaveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.lordalio.djgoyang2jariremixoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename))
                {
                    broadcastCancelled(filename);
                    pendingSaveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.lordalio.djgoyang2jariremixoffline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename))
                {
                    broadcastError();
                    pendingSaveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

}
