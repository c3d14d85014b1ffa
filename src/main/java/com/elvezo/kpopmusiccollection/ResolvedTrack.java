package com.elvezo.kpopmusiccollection;

/** What a lookup found about one track or live stream: its tags, media kind and stream status. */
public class ResolvedTrack extends TrackInfo implements ITrackInfo {
    /**
     * One shared instance: changing its fields changes what every empty() caller sees.
     */
    private static final ResolvedTrack EMPTY = new ResolvedTrack();

    public String url, title, description;
    /**
     * forError() sets error. empty() leaves everything at its default.
     */
    public boolean audio, video, error;
    public int online, currentListeners, totalListeners, peakListeners, maxListeners, bitrate;

    /** The shared instance meaning "nothing resolved"; callers compare it by identity. */
    public static ResolvedTrack empty() {
        return EMPTY;
    }

    /** A new result that marks a failed lookup. */
    public static ResolvedTrack forError() {
        ResolvedTrack track = new ResolvedTrack();
        track.error = true;
        return track;
    }

    @Override
    public String getAlbum() {
        return album;
    }

    @Override
    public String getArtist() {
        return artist;
    }

    @Override
    public String getYear() {
        return year;
    }

    @Override
    public String getDescription() {
        // Only the description is given as "" when null. The tags may be null.
        return description != null ? description : "";
    }
}
