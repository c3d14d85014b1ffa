package com.elvezo.kpopmusiccollection;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** Reads an asset's title, artist, album and year tags with MediaMetadataRetriever. */
public class AssetInfoTask extends BaseLoadTask<AssetFileDescriptor, List<ResolvedTrack>> {
    private final ResultListener<? super ResolvedTrack> resultListener;

    /** The listener gets the asset's track, or null when its tags can't be read. */
    public AssetInfoTask(ResultListener<? super ResolvedTrack> listener) {
        super(null);
        resultListener = listener;
    }

    /** The listener gets a list of the one track, or an empty ResolvedPlaylist as the error. */
    public AssetInfoTask(LoadListener<ResolvedPlaylist, List<ResolvedTrack>> listener) {
        super(listener);
        resultListener = null;
    }

    @Override
    protected List<ResolvedTrack> load(AssetFileDescriptor fd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ResolvedTrack track = new ResolvedTrack();
            track.audio = true;
            readTags(retriever, track);
            return Collections.singletonList(track);
        } catch (RuntimeException e) {
            return fail(new ResolvedPlaylist(null));
        } finally {
            release(retriever);
            try {
                fd.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    @Override
    protected void deliver(List<ResolvedTrack> tracks) {
        resultListener.onResult(tracks != null ? tracks.get(0) : null);
    }
}
