package com.elvezo.kpopmusiccollection;

/** Receives the tags of a track. */
public interface TrackInfoCallback {
    /**
     * Any of the tags may be null.
     */
    void onTrackInfo(TrackInfo info);
}
