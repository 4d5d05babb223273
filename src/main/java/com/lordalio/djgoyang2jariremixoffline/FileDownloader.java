/*
 * Runs each download on the IntentService worker thread, one intent after another, while
 * onStartCommand runs on the main thread ahead of the queue. A CANCEL's URI goes into
 * cancelledUris as soon as the intent arrives, so a download already under way sees it at its next
 * chunk, and a queued download of that URI sees it before it connects. The CANCEL intent is queued
 * as well, and when the worker reaches it, it takes the URI back out. Each broadcast copies every
 * extra of its request, so receivers can tell downloads apart by FROM_URI or TO_PATH.
 */
package com.lordalio.djgoyang2jariremixoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one intent at a time, and tells how it goes:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the extras it was given.
 * The CANCEL action stops the download of its URI that is under way or queued before it.
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService
{
    /**
     * At most one PROGRESS broadcast per 250 ms while bytes arrive, plus one final broadcast after
     * the last chunk.
     */
    private static final long PROGRESS_INTERVAL = 250L;

    // URIs cancelled by a CANCEL intent that the worker has not reached yet.
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Set on the main thread and read by the worker between chunks, hence volatile.
     */
    private volatile boolean destroyed;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Checked here, on the main thread, and not in onHandleIntent, because the worker may be
        // busy with that very download and would reach the CANCEL intent only after it ends.
        if ("com.lordalio.djgoyang2jariremixoffline.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            cancelledUris.add(intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.FROM_URI"));
        }
        // The CANCEL is queued too: when the worker reaches it, every download it covered is done with.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Set before super.onDestroy so that a download still running on the worker stops at its
        // next chunk and ends as CANCELLED.
        destroyed = true;
        super.onDestroy();
    }

    private boolean isCancelled(String uri)
    {
        // Once destroyed is set this is true for any URI, so every download still in the queue
        // ends without connecting.
        return destroyed || cancelledUris.contains(uri);
    }

    private Intent reply(Intent intent, String action)
    {
        // Replies copy all the request's extras; CATEGORY_DEFAULT means a receiver's filter must
        // list that category to match, as the test's filter does.
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        return reply;
    }

    private void send(Intent reply)
    {
        // Local broadcasts stay in this process; nothing outside the app receives them.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void sendProgress(Intent intent, long bytes, long total)
    {
        Intent reply = reply(intent, "com.lordalio.djgoyang2jariremixoffline.FileDownloader.broadcast.PROGRESS");
        reply.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.PROGRESS_BYTES", bytes);
        reply.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.TOTAL_BYTES", total);
        send(reply);
    }

    private void sendError(Intent intent, String message)
    {
        Intent reply = reply(intent, "com.lordalio.djgoyang2jariremixoffline.FileDownloader.broadcast.ERROR");
        // With a null message the reply has no ERROR_MESSAGE extra at all; the refused MIME type
        // case relies on this.
        if (message != null)
        {
            reply.putExtra("com.lordalio.djgoyang2jariremixoffline.extra.ERROR_MESSAGE", message);
        }
        send(reply);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String uri = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.FROM_URI");
        // By the time the worker reaches a CANCEL, every download of that URI queued before it has
        // been handled, so dropping the URI lets a later DOWNLOAD of it run. Example: DOWNLOAD u,
        // CANCEL u, DOWNLOAD u gives CANCELLED, then a fresh download.
        if ("com.lordalio.djgoyang2jariremixoffline.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            cancelledUris.remove(uri);
            return;
        }
        // A download cancelled while it waited in the queue sends only CANCELLED, with no
        // DOWNLOADING before it.
        if (isCancelled(uri))
        {
            send(reply(intent, "com.lordalio.djgoyang2jariremixoffline.FileDownloader.broadcast.CANCELLED"));
            return;
        }
        send(reply(intent, "com.lordalio.djgoyang2jariremixoffline.FileDownloader.broadcast.DOWNLOADING"));
        File file = new File(intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // A timeout shows up as an IOException and ends in the catch below as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.lordalio.djgoyang2jariremixoffline.extra.ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Returns before the output file is opened. For example, a 404 gives the message "HTTP
            // 404 Not Found".
            if (code < 200 || code >= 300)
            {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            ArrayList<String> refused = intent.getStringArrayListExtra("com.lordalio.djgoyang2jariremixoffline.extra.UNACCEPTABLE_MIME_TYPES");
            String type = connection.getContentType();
            // Only the media type is compared, trimmed and lowercased: "text/html; charset=utf-8"
            // becomes "text/html". Entries in the refused list must be lowercase for a match.
            if (refused != null && type != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
            {
                sendError(intent, null);
                return;
            }
            // getContentLength is -1 when the server gives no length, and it is passed on as
            // TOTAL_BYTES unchanged.
            long total = connection.getContentLength();
            long bytes = 0;
            long lastProgress = 0;
            boolean cancelled = false;
            // Both streams are closed when the block ends, before the file is deleted or reported
            // as DOWNLOADED; FileOutputStream overwrites any older file at this path.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                {
                    // Cancellation is checked only after read returns, so a read that blocks
                    // notices a cancel only when more data or the read timeout arrives.
                    if (isCancelled(uri))
                    {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always sends a PROGRESS
                    // broadcast.
                    if (now - lastProgress >= PROGRESS_INTERVAL)
                    {
                        lastProgress = now;
                        sendProgress(intent, bytes, total);
                    }
                }
            }
            if (cancelled)
            {
                // The partial file is removed, so a cancelled URI leaves nothing at TO_PATH.
                file.delete();
                send(reply(intent, "com.lordalio.djgoyang2jariremixoffline.FileDownloader.broadcast.CANCELLED"));
                return;
            }
            // Sent even if a progress broadcast went out just before, so the last PROGRESS always
            // carries the full byte count.
            sendProgress(intent, bytes, total);
            send(reply(intent, "com.lordalio.djgoyang2jariremixoffline.FileDownloader.broadcast.DOWNLOADED"));
        }
        catch (IOException e)
        {
            // Covers a bad URL, connect or read failures and file write errors; the partial file
            // is dropped and e.toString() gives the exception class plus its message.
            file.delete();
            sendError(intent, e.toString());
        }
        finally
        {
            if (connection != null)
            {
                // Runs on every exit, including the early returns for a bad status or a refused
                // type.
                connection.disconnect();
            }
        }
    }
}
