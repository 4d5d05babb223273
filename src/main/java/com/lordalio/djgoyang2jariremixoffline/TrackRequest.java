package com.lordalio.djgoyang2jariremixoffline;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the ID3v2 (2.3 or 2.4) text frames of a track's file on a worker thread.
 * Errors reach {@link Listener#onError} first; every request that is not cancelled ends with {@link Listener#onResult}.
 */
final class TrackRequest
{
    static final int ERROR_UNREADABLE = -1;
    static final int ERROR_CANCELLED = -2;
    static final int ERROR_NO_TAG = -3;

    interface Listener
    {
        void onResult(TrackResult result);

        void onError(String message, int code);
    }

    private static final String[] ENCODINGS = { "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8" };

    private final Context context;
    private final Uri uri;
    private final Listener listener;
    private volatile boolean cancelled;

    TrackRequest(Context context, String uri, Listener listener)
    {
        this.context = context.getApplicationContext();
        this.uri = Uri.parse(uri);
        this.listener = listener;
    }

    void start()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                TrackResult result;
                String message;
                try (InputStream in = context.getContentResolver().openInputStream(uri))
                {
                    result = read(in);
                    message = "No ID3v2 tag in " + uri;
                }
                catch (IOException e)
                {
                    result = new TrackResult(ERROR_UNREADABLE, new HashMap<String, String>());
                    message = "Unable to read " + uri + ": " + e.getMessage();
                }
                if (cancelled)
                {
                    listener.onError("Cancelled", ERROR_CANCELLED);
                    return;
                }
                if (result.code != 0)
                    listener.onError(message, result.code);
                listener.onResult(result);
            }
        }).start();
    }

    void cancel()
    {
        cancelled = true;
    }

    /**
     * Reads the text frames of the ID3v2 tag at the start of the stream.
     */
    static TrackResult read(InputStream in) throws IOException
    {
        Map<String, String> frames = new HashMap<>();
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        int read = 0;
        for (int n; read < header.length && (n = data.read(header, read, header.length - read)) > 0; )
            read += n;
        int version = header[3];
        if (read < header.length || header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (version != 3 && version != 4))
            return new TrackResult(ERROR_NO_TAG, frames);
        byte[] tag = new byte[syncsafe(header, 6)];
        data.readFully(tag);
        for (int pos = 0; pos + 10 <= tag.length && tag[pos] != 0; )
        {
            String id = new String(tag, pos, 4, "ISO-8859-1");
            int size = (version == 4) ? syncsafe(tag, pos + 4) : bigEndian(tag, pos + 4);
            pos += 10;
            if (size < 0 || pos + size > tag.length)
                break;
            if (id.charAt(0) == 'T' && !id.equals("TXXX") && size > 0 && tag[pos] >= 0 && tag[pos] < ENCODINGS.length)
            {
                String text = new String(tag, pos + 1, size - 1, Charset.forName(ENCODINGS[tag[pos]]));
                frames.put(id, text.replaceAll("\u0000+$", "").trim());
            }
            pos += size;
        }
        return new TrackResult(frames.isEmpty() ? ERROR_NO_TAG : 0, frames);
    }

    private static int syncsafe(byte[] bytes, int offset)
    {
        return ((bytes[offset] & 0x7f) << 21) | ((bytes[offset + 1] & 0x7f) << 14)
                | ((bytes[offset + 2] & 0x7f) << 7) | (bytes[offset + 3] & 0x7f);
    }

    private static int bigEndian(byte[] bytes, int offset)
    {
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }
}
