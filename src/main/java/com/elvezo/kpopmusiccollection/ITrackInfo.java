package com.elvezo.kpopmusiccollection;

/** The tags of a track as the info dialog reads them. */
public interface ITrackInfo {
    String getAlbum();

    String getArtist();

    String getYear();

    String getDescription();
}
