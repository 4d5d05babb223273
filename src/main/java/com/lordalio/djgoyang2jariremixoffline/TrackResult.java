package com.lordalio.djgoyang2jariremixoffline;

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

    String getFrame(String id)
    {
        String value = frames.get(id);
        return (value != null) ? value : "";
    }
}
