package com.lordalio.djgoyang2jariremixoffline;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached URLs and their files, eldest first; holds at most a given number of items.
 * Dropping an item deletes its downloaded file. Safe to use from several threads.
 */
public class AudioCacheMap
{
    /**
     * Told when an item dropped from the map has had its file deleted (or not).
     */
    public interface DeleteListener
    {
        void onDeleted(String url, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheController.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>()
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                if (size() <= capacity)
                {
                    return false;
                }
                dropped(eldest.getValue());
                return true;
            }
        };
    }

    // Deletes the file of an item that fell out of the map.
    private void dropped(CacheItem item)
    {
        if (item.downloaded && item.fileName.length() > 0)
        {
            String path = getFilePath(item);
            File file = new File(path);
            boolean deleted = file.delete() || !file.exists();
            if (deleteListener != null)
            {
                deleteListener.onDeleted(item.url, path, deleted);
            }
        }
    }

    private CacheItem peek(String url)
    {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    // The item of the URL, added at the young end if it is not there yet.
    private CacheItem edit(String url)
    {
        CacheItem item = items.get(url);
        if (item == null)
        {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    private void changed(String url, CacheItem.Status status)
    {
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(url, status);
        }
    }

    private String getFilePath(CacheItem item)
    {
        return item.fileName.length() > 0 ? getDirectory() + "/" + item.fileName : "";
    }

    /**
     * @return the folder on external storage the downloads go to
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.lordalio.djgoyang2jariremixoffline/audio").getAbsolutePath();
    }

    public synchronized boolean contains(String url)
    {
        return items.containsKey(url);
    }

    /**
     * @return a copy of the item of the URL, or an empty item
     */
    public synchronized CacheItem getItem(String url)
    {
        return new CacheItem(peek(url));
    }

    /**
     * @return the status of the URL; READY when it is not in the map
     */
    public synchronized CacheItem.Status getStatus(String url)
    {
        return peek(url).status;
    }

    public synchronized boolean isDownloaded(String url)
    {
        return peek(url).downloaded;
    }

    public synchronized String getFileName(String url)
    {
        return peek(url).fileName;
    }

    /**
     * @return directory + "/" + file name, or "" when the URL has no file name
     */
    public synchronized String getFilePath(String url)
    {
        return getFilePath(peek(url));
    }

    public void setStatus(String url, CacheItem.Status status)
    {
        synchronized (this)
        {
            edit(url).status = status;
        }
        changed(url, status);
    }

    public void setDownloaded(String url, boolean downloaded)
    {
        CacheItem.Status status;
        synchronized (this)
        {
            CacheItem item = edit(url);
            item.downloaded = downloaded;
            status = item.status;
        }
        changed(url, status);
    }

    public void setSize(String url, int size)
    {
        CacheItem.Status status;
        synchronized (this)
        {
            CacheItem item = edit(url);
            item.size = size;
            status = item.status;
        }
        changed(url, status);
    }

    public void setSizeAndStatus(String url, int size, CacheItem.Status status)
    {
        synchronized (this)
        {
            CacheItem item = edit(url);
            item.size = size;
            item.status = status;
        }
        changed(url, status);
    }

    public void setFileName(String url, String fileName)
    {
        CacheItem.Status status;
        synchronized (this)
        {
            CacheItem item = edit(url);
            item.fileName = fileName;
            status = item.status;
        }
        changed(url, status);
    }

    /**
     * @return the last path segment of the URL with unsafe characters replaced,
     * numbered ("name-1.mp3") when another URL in the map already uses it
     */
    public synchronized String createFileName(String url)
    {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0)
        {
            name = "audio";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; isTaken(name, url); i++)
        {
            name = base + "-" + i + extension;
        }
        return name;
    }

    private boolean isTaken(String name, String url)
    {
        for (CacheItem item : items.values())
        {
            if (name.equals(item.fileName) && !url.equals(item.url))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds copies of the other map's items whose URLs this map lacks.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other)
        {
            for (CacheItem item : other.items.values())
            {
                copies.add(new CacheItem(item));
            }
        }
        synchronized (this)
        {
            for (CacheItem item : copies)
            {
                if (!items.containsKey(item.url))
                {
                    items.put(item.url, item);
                }
            }
        }
    }

    /**
     * Writes the items, eldest first, as UTF-8 JSON:
     * {"items":[{"url":"...","fileName":"...","size":0,"status":"DOWNLOADED","downloaded":true}, ...]}
     */
    public synchronized void write(OutputStream out) throws IOException, JSONException
    {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values())
        {
            array.put(new JSONObject().put("url", item.url).put("fileName", item.fileName).put("size", item.size).put("status", item.status.name()).put("downloaded", item.downloaded));
        }
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        writer.write(new JSONObject().put("items", array).toString());
        writer.flush();
    }

    /**
     * Adds the items written by {@link #write}. A download that was queued or under way
     * when the file was written is not running any more: it comes back CANCELLED.
     */
    public void read(InputStream in) throws IOException, JSONException
    {
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        char[] buffer = new char[4096];
        int n;
        while ((n = reader.read(buffer)) != -1)
        {
            text.append(buffer, 0, n);
        }
        JSONArray array = new JSONObject(text.toString()).getJSONArray("items");
        synchronized (this)
        {
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem(object.getString("url"));
                item.fileName = object.optString("fileName");
                item.size = object.optInt("size");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.downloaded = object.optBoolean("downloaded");
                if (item.status == CacheItem.Status.QUEUED || item.status == CacheItem.Status.DOWNLOADING)
                {
                    item.status = CacheItem.Status.CANCELLED;
                }
                items.put(item.url, item);
            }
        }
    }
}
