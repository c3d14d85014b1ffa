package com.elvezo.kpopmusiccollection;

/** A track's artist, album and year tags. */
public class TrackInfo {
    /**
     * Each tag is null until set.
     */
    public String artist, album, year;
}
