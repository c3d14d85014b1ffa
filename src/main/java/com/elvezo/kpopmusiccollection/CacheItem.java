package com.elvezo.kpopmusiccollection;

/** One entry of the audio cache index: its state, pin (file kept in the cache), file path and value. */
public class CacheItem {
    public enum CacheItemState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /**
     * empty() hands out this one shared instance, so a change to it is seen by every caller.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheItemState state = CacheItemState.NONE;
    public boolean pinned;
    public String path = "";
    public int value;

    public static CacheItem empty() {
        return EMPTY;
    }
}
