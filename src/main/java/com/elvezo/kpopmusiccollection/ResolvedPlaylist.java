package com.elvezo.kpopmusiccollection;

import java.util.ArrayList;
import java.util.List;

/** A fetched address: its text, the playlist entries found in it and the tracks they resolved to. */
public class ResolvedPlaylist {
    public String url, data;
    /**
     * The lists start empty rather than null, so callers can add to them at once.
     */
    public List<AudioItem> content = new ArrayList<>();
    public List<ResolvedTrack> tracks = new ArrayList<>();

    public ResolvedPlaylist(String url) {
        this.url = url;
    }
}
