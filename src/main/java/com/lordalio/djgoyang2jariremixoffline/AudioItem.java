package com.lordalio.djgoyang2jariremixoffline;

/**
 * One track of a playlist.
 */
class AudioItem
{
    String name;
    String description;
    /** URI of the track's file; the one the player plays. */
    String downloadUrl;
    String trackingId;
    String trackType;

    AudioItem(String name, String description, String downloadUrl, String trackingId, String trackType)
    {
        this.name = name;
        this.description = description;
        this.downloadUrl = downloadUrl;
        this.trackingId = trackingId;
        this.trackType = trackType;
    }
}
