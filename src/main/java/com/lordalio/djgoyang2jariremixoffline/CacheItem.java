package com.lordalio.djgoyang2jariremixoffline;

/**
 * One entry of the audio cache: a URL, the file it is saved to and where its download stands.
 */
public class CacheItem
{
    public enum Status
    {
        QUEUED, DOWNLOADING, READY, DOWNLOADED, CANCELLED, ERROR
    }

    String url;
    String fileName = "";
    int size;
    Status status = Status.READY;
    boolean downloaded;

    CacheItem(String url)
    {
        this.url = url;
    }

    CacheItem(CacheItem other)
    {
        url = other.url;
        fileName = other.fileName;
        size = other.size;
        status = other.status;
        downloaded = other.downloaded;
    }

    /**
     * @return an item for no URL: no file, size 0, READY, not downloaded
     */
    public static CacheItem empty()
    {
        return new CacheItem("");
    }
}
