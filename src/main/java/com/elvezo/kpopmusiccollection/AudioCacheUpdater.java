package com.elvezo.kpopmusiccollection;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Records a finished download (SET_DOWNLOADED) in a cache index other than the live one, and saves that index. */
public class AudioCacheUpdater extends IntentService {
    private static final String P = "com.example.kpopmusiccollection.";
    public static final String ACTION_SET_DOWNLOADED = P + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final int NOTIFICATION_ID = 414802;
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(P + "extra.KEY"), path = intent.getStringExtra(P + "extra.PATH");
        String result = "SAVED";
        try {
            // The registered map when that index is in memory, else its file, else a new index.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            map.setCachePath(key, path);
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.CacheItemState.DOWNLOADED);
            if (stopped)
                result = "CANCELLED";
            else
                map.save(this, filename);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + "AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", filename)
                .putExtra(P + "extra.KEY", key)
                .putExtra(P + "extra.PATH", path)
                .putExtra(P + "extra.AUTOPLAY", intent.getBooleanExtra(P + "extra.AUTOPLAY", false))
                .putExtra(P + "extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")));
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
