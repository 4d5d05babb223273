package com.lordalio.djgoyang2jariremixoffline;

/**
 * The audio cache, as its clients and its maps see it.
 */
public interface AudioCacheController
{
    /**
     * Told whenever the status of a cached URL is set.
     */
    interface StatusListener
    {
        void onStatusChanged(String url, CacheItem.Status status);
    }
}
