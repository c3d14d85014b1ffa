package com.elvezo.kpopmusiccollection;

/** Told when a cache item's state changes. */
public interface CacheStatusListener {
    /**
     * Called with the item's file and the state it has just entered.
     */
    void onStatusChanged(String file, CacheItem.CacheItemState state);
}
