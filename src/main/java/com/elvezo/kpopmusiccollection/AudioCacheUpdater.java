package com.elvezo.kpopmusiccollection;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Records a finished download (SET_DOWNLOADED) in a cache index other than the live one, and saves that index. */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.example.kpopmusiccollection.";
    public static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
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
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY"), path = intent.getStringExtra(PREFIX + "extra.PATH");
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
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", filename)
                .putExtra(PREFIX + "extra.KEY", key)
                .putExtra(PREFIX + "extra.PATH", path)
                .putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false))
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT")));
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
