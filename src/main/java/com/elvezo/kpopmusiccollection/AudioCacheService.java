/*
 * Keeps the download state of audio items in an AudioCacheMap tied to a named cache file, and
 * hands the work around it to other services: FileDownloader fetches files, AudioCacheLoader and
 * AudioCacheSaver read and write cache files, and AudioCacheUpdater records downloads that belong
 * to a cache file other than the current one. Their results come back as local broadcasts to four
 * inner receivers. These update the live map, the set of pending keys and the active-download
 * counter, then rebroadcast AudioCache events to the app. A static registry keyed by file name
 * holds maps across service instances, and loader and saver intents carry only the file name. The
 * service goes foreground while downloads run, and it starts a save of a changed map when the last
 * download ends and when it is destroyed.
 */
package com.elvezo.kpopmusiccollection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the public methods directly, and onStartCommand maps action intents onto the
 * same methods. onCreate must run before any of them, since it sets up the broadcast manager and
 * the receivers.
 */
public class AudioCacheService extends Service implements CacheListener {
    /**
     * Static, so a map registered here outlives the instance that made it and is seen by every
     * instance. It is created by the first putCache. ConcurrentHashMap accepts no null keys or
     * values, which is why putCache guards the name and turns a null map into a removal.
     */
    @SuppressWarnings({"CanBeFinal", "FieldCanBeLocal", "unused", "RedundantSuppression"})
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Stores or replaces the map under filename, and a null map removes the entry instead. A null
     * or empty name is ignored without creating the registry.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();

            if (cacheRegistry != null) {
                if (cache != null)
                    cacheRegistry.put(filename, cache);
                else
                    cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first putCache, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            return cacheRegistry == null ? null : cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Sets a "notfound_" flag for the file in this service's private preferences. mergeCache reads
     * the flag and skips flagged files, and nothing in this class clears it. apply() updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Channel id shared by the channel created in onCreate on Android O and later and by the
     * notification builder.
     */
    @SuppressWarnings("SameParameterValue")
    private static final String NOTIFICATION_CHANNEL_AUDIO_MANAGER = "audio_cache";

    /**
     * Name of the cache file the live map belongs to. The empty string means none has been chosen,
     * and setCurrentFile treats that as a first selection that keeps the entries gathered so far.
     */
    private String currentFile = "";
    /**
     * Names of the files whose load or save is in flight. They are used to drop a repeated request
     * for the same file and to ignore loader and saver broadcasts for any other file, and onCreate
     * sets both to the empty string. pendingFile names a file whose load starts when the current
     * save ends.
     */
    private String loadingFile, savingFile, pendingFile = "";
    /**
     * Downloads started by download() that have not yet finished, been cancelled or failed. The
     * receivers decrement it and clamp it at zero, and reaching zero ends foreground mode.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change the same ongoing
     * notification instead of making new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Wall-clock milliseconds: the last item status change, the start of the last save that
     * completed, and the start of the save in flight. hasChanges compares the first two.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * Set in onCreate. Every broadcast method and the status listener send through it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    private CacheStatusListener statusListener;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys whose downloads are in flight. It is reset to null when emptied, which is why isPending
     * checks for null. ArraySet holds each key once, so marking a key twice still needs only one
     * removal.
     */
    private Set<String> pendingDownloads;

    /**
     * Given to every map this instance makes or adopts. A successful delete becomes a DELETED
     * broadcast, and a failed one becomes an ERROR broadcast with a localized message naming the
     * path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = (key, path, success) -> {
        if (success)
            AudioCacheService.this.broadcastDeleted(key, path);
        else
            AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    };

    /**
     * The live map. This first one has no status listener until onCreate attaches it. switchCache
     * and the loader receiver replace it, and onDestroy sets it to null, which is why the public
     * accessors check for null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Stamps lastChangeTime on every item status change, which is what makes hasChanges true. It
     * then rebroadcasts the change with the state's enum name and the file value it was given.
     */
    private CacheStatusListener listener = (file, state) -> {
        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.example.kpopmusiccollection.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kpopmusiccollection.extra.STATUS", state.name());
        intent.putExtra("com.example.kpopmusiccollection.extra.FILE", file);
        AudioCacheService.this.broadcastManager.sendBroadcast(intent);

        if (AudioCacheService.this.statusListener != null)
            AudioCacheService.this.statusListener.onStatusChanged(file, state);
    };

    /**
     * Creates the builder on first use with the downloading title, the system download icon and
     * the channel above. Ongoing keeps the user from dismissing it, and only-alert-once stops each
     * progress update from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_AUDIO_MANAGER)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        return notificationBuilder;
    }

    /**
     * Drops the entry for filename. It does nothing if the registry was never created or the name
     * is null or empty.
     */
    private void removeFromRegistry(String filename) {
        if (cacheRegistry != null) {
            if (filename != null && filename.length() > 0) {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Makes the registry entry for filename the live cache. If no entry exists, a fresh map is
     * registered and the loader is started to fill it. If loadIfNew is set, entries from the map
     * being replaced are merged into the registered or fresh one. Listeners are always reattached
     * so events reach this service instance.
     */
    private void switchCache(String filename, boolean loadIfNew) {

        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            // Kept so its entries can be merged into the fresh map when loadIfNew is set.
            // Otherwise it is only dropped as the live map, and it may still sit in the registry
            // under its own name.
            AudioCacheMap oldCache = cache;
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = listener;
            if (loadIfNew && oldCache != null)
                cache.merge(oldCache);
            // The fresh map is registered before the load starts, so the loader's LOADED broadcast
            // finds it through getCache().
            putCache(filename, cache);
            startLoad(filename);
        } else {
            // A registered map may carry no listeners, or listeners cleared when an earlier
            // instance was destroyed. Without these two lines its changes would neither stamp
            // lastChangeTime nor reach the app.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = listener;
            // Entries flow from the live map into the registered one. The identity check skips
            // merging a map into itself when filename is already registered to the live map.
            if (loadIfNew &&
                    cache != null &&
                    newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // Set last, so after return the loader receiver's plain LOADED branch treats a load of
        // filename as a load of the current file.
        currentFile = filename;
    }


    /**
     * True when a status change happened after the last completed save began. Both values are
     * wall-clock milliseconds, so a clock change can skew the result.
     */
    private boolean hasChanges() {
        // Example: a change at 5000 with lastSaveTime 4000 gives true. A save started at 6000 sets
        // lastSaveTime to 6000 when its SAVED arrives, which makes this false until a change after
        // 6000.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A save of the file already being saved is dropped, not queued, until a saver broadcast
     * clears savingFile. A null map or an empty name also does nothing.
     */
    private void saveCache(String filename, AudioCacheMap cache) {

        if (filename != null && filename.length() > 0 && cache != null &&
                !filename.equals(savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under filename and only the name goes into the intent, so the
            // registry entry is what links this save to its map.
            putCache(filename, cache);
            saverIntent.putExtra("com.example.kpopmusiccollection.extra.FILENAME", filename);
            savingFile = filename;
            // The start time, not the finish time, later becomes lastSaveTime, so it must be taken
            // before the saver is started.
            saveStartTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on Android O and later and plain
            // startService below it.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Ignores a null or empty name and a file that is already loading. loadingFile stays set until
     * the loader's LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast for that file clears it.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.kpopmusiccollection.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loaderIntent);
            // The pending load is now issued, so the save handlers must not start it again.
            if (filename.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * Saving under another name leaves currentFile unchanged but registers the live map under that
     * name as well.
     */
    private void saveCurrentAs(String newFile) {
        saveCache(newFile, cache);
    }

    /**
     * Saves only under currentFile. With no change since the last completed save began, nothing
     * starts.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            saveCache(currentFile, cache);
        }
    }

    private void markPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False for a null key and when no download is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Tells the app that the named file's map has been applied or merged.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.kpopmusiccollection.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kpopmusiccollection.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.kpopmusiccollection.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kpopmusiccollection.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with an empty FILE extra and no message, for failures that have no text of
     * their own.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.kpopmusiccollection.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kpopmusiccollection.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Same action as broadcastError, with the message and the file or key it concerns.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.kpopmusiccollection.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kpopmusiccollection.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.kpopmusiccollection.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * FROM_URI carries the item key and TO_PATH its local file. broadcastDeleted uses the same two
     * extras.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.kpopmusiccollection.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kpopmusiccollection.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.kpopmusiccollection.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.kpopmusiccollection.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.kpopmusiccollection.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.kpopmusiccollection.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read otherFile with MERGE_AND_DELETE set. The loader receiver then folds
     * the live entries into that file's registered map, makes it live under currentFile and
     * deletes the file. Flagged files and the current file are skipped, and otherFile must not be
     * null. Loads started here do not set loadingFile, so a repeated call starts another load.
     */
    public final void mergeCache(String otherFile) {
        if (otherFile.length() > 0) {
            boolean notFound = false;

            if (otherFile.length() > 0) {
                SharedPreferences pref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (pref != null) {
                    notFound = pref.getBoolean("notfound_" + otherFile, false);
                }
            }

            if (!notFound)
                if (!otherFile.equals(currentFile)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.example.kpopmusiccollection.extra.FILENAME", otherFile);
                    loaderIntent.putExtra("com.example.kpopmusiccollection.extra.MERGE_AND_DELETE", true);
                    startService(loaderIntent);
                }
        }
    }

    /**
     * Switching from file a to file b first registers and saves the live map as a. It then takes b
     * from the registry or, when b is not registered, starts with an empty map and loads b.
     * Calling with the current name does nothing, and filename must not be null.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile))
                    return;
                // With no current file yet, the entries gathered so far are merged into b's map
                // instead of being saved under an empty name.
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                putCache(currentFile, cache);
                saveCurrentAs(currentFile);
            }
            switchCache(filename, false);
        }
    }

    /**
     * Downloads only when the item is not already cached, with no autoplay and no pending intent.
     */
    public final boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when its file is already on disk, or when a
     * download was started. It returns false for a null or empty key, when there is no map, or
     * when storage is unavailable. forceDownload skips the cache check, and autoPlay and the
     * optional pending intent are passed on to the downloader.
     */
    public final boolean download(String key, boolean forceDownload, boolean autoPlay, PendingIntent intent) {
        if (isPending(key))
            return true;

        boolean rc = false;

        if (cache != null && key != null && key.length() > 0) {
            // An entry whose file is gone from disk falls through and is downloaded again.
            if (!forceDownload && cache.isInCache(key)) {
                String path = cache.getCachePath(key);
                if (new File(path).exists()) {

                    // Sets READY and rebroadcasts ALREADY_IN_CACHE with the key and path. It
                    // starts nothing and leaves the counter alone.
                    cache.setItemStatus(key, CacheItem.CacheItemState.READY);
                    Intent _rebroadcast = new Intent();
                    _rebroadcast.setAction("com.example.kpopmusiccollection.AudioCache.broadcast.ALREADY_IN_CACHE");
                    _rebroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    _rebroadcast.putExtra("com.example.kpopmusiccollection.extra.FROM_URI", key);
                    _rebroadcast.putExtra("com.example.kpopmusiccollection.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(_rebroadcast);
                    return true;
                }
            }


            // When storage is unavailable, nothing changes and false is returned.
            if (CacheSettings.isStorageAvailable()) {
                cache.setItemStatus(key, CacheItem.CacheItemState.QUEUED);

                // The directory must exist before the downloader writes the path made by
                // createCachePath. mkdirs does nothing if the directory is already there.
                new File(cache.getCacheDirectory()).mkdirs();
                String path = cache.createCachePath(key);
                cache.setCachePath(key, path);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.kpopmusiccollection.extra.FROM_URI", key);
                downloadIntent.putExtra("com.example.kpopmusiccollection.extra.TO_PATH", cache.getCachePath(key));
                // The downloader is asked for audio types, told to refuse text/html responses, and
                // told not to overwrite existing files.
                downloadIntent.putExtra("com.example.kpopmusiccollection.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.kpopmusiccollection.extra.AUTOPLAY", autoPlay);
                // Tags the download with the cache file it was started for. FileDownloaderReceiver
                // compares this tag with currentFile when the result comes back, to choose the
                // live map or hand the result to AudioCacheUpdater.
                downloadIntent.putExtra("com.example.kpopmusiccollection.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.example.kpopmusiccollection.extra.TIMESTAMP", System.currentTimeMillis());

                if (intent != null)
                    downloadIntent.putExtra("com.example.kpopmusiccollection.extra.AUTOPLAY_INTENT", intent);
                downloadIntent.putExtra("com.example.kpopmusiccollection.extra.OVERWRITE", false);

                ArrayList<String> unaccepted = new ArrayList<>();

                unaccepted.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.kpopmusiccollection.extra.UNACCEPTABLE_MIME_TYPES", unaccepted);

                startService(downloadIntent);
                markPending(key);
                // Each start resets the text to empty, and PROGRESS broadcasts fill in the file
                // name later.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Only a started download is counted and shows the notification. The counter comes
                // back down when a matching completion, cancel or error broadcast arrives.
                activeDownloads++;
                // Every start calls startForeground with the same id, which replaces the
                // notification rather than adding one.
                startForeground(R.id.audio_download_notification, notification);
                rc = true;
            }
        }

        return rc;
    }


    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. Its status stays as it is until the
     * downloader's CANCELLED broadcast sets it and updates the counter.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheItemState state = cache.getItemStatus(key);
            if (state == CacheItem.CacheItemState.QUEUED ||
                    state == CacheItem.CacheItemState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.example.kpopmusiccollection.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                cancelIntent.putExtra("com.example.kpopmusiccollection.extra.FROM_URI", key);
                cancelIntent.putExtra("com.example.kpopmusiccollection.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.example.kpopmusiccollection.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever storage is available and the key is in the live map, even if the path
     * is empty or the delete later fails. The real outcome arrives as a DELETED or ERROR
     * broadcast. A missing file is handled at once: the flag is cleared and the status set to
     * READY, with no broadcast.
     */
    public final boolean deleteCache(String key) {
        boolean rc = false;

        if (cache != null && key != null && key.length() > 0 && CacheSettings.isStorageAvailable() && cache.isInCache(key)) {
            String path = cache.getCachePath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {

                    // The callback runs after the delete finishes. Holding the map in a local
                    // makes it update the map that held the item, even if the live map has been
                    // switched by then.
                    AudioCacheMap itemCache = cache;
                    new FileDeleter(success -> {
                        if (success) {
                            itemCache.setItemFlag(key, false);
                            itemCache.setItemStatus(key, CacheItem.CacheItemState.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    cache.setItemFlag(key, false);
                    cache.setItemStatus(key, CacheItem.CacheItemState.READY);
                }
            }
            rc = true;
        }
        return rc;
    }


    /**
     * After onDestroy, these accessors return defaults (an empty item, false or the empty string)
     * and the setters do nothing.
     */
    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getCacheItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        }
        return false;
    }

    public final boolean isInCache(String key) {
        if (cache != null) {
            return cache.isInCache(key);
        }
        return false;
    }


    public final String getCachePath(String key) {

        if (cache != null) {
            return cache.getCachePath(key);
        }
        return "";
    }

    public final void setItemValue(String key, int value) {
        if (cache != null) {
            cache.setItemValue(key, value);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheItemState state) {
        if (cache != null) {
            cache.setItemStatus(key, state);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setItemFlag(key, flag);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder over this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the status listener and every receiver send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O on. Low importance, with lights, vibration, badge and
        // lock-screen display turned off, keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_AUDIO_MANAGER,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or AudioCacheMap.EMPTY with a fresh one before the listener is
        // attached, so that status changes stamp lastChangeTime.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteListener);
        cache.statusListener = listener;

        // Each receiver is registered once per instance and unregistered in onDestroy. This one
        // hears download start, progress, completion, cancel and error.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.kpopmusiccollection.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.kpopmusiccollection.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.kpopmusiccollection.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.kpopmusiccollection.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.kpopmusiccollection.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.kpopmusiccollection.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.kpopmusiccollection.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.kpopmusiccollection.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save is in flight for a new instance, so savingFile starts empty.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.kpopmusiccollection.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.kpopmusiccollection.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.kpopmusiccollection.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.kpopmusiccollection.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        // Hears the results of AudioCacheUpdater, which records downloads tagged with a cache file
        // other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.kpopmusiccollection.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.kpopmusiccollection.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.kpopmusiccollection.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }


    }

    @Override
    public void onDestroy() {

        // Receivers are removed first, so no broadcast arrives while the instance is torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a save of the live map under currentFile if anything changed since the last
        // completed save began.
        saveIfChanged();
        // The live map stays in the registry after this instance ends. Its listeners are cleared
        // so later status changes and deletes do not call into a destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // So are those of the maps of files this service held before.
        if (cacheRegistry != null)
            for (AudioCacheMap map : cacheRegistry.values())
                if (map.statusListener == listener) {
                    map.statusListener = null;
                    map.deleteListener = null;
                }
        // From here on, the public accessors see no map and return their defaults.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start intents are dispatched by action. START and SET_ITEM do nothing beyond starting
        // the service.
        String action = intent.getAction();

        if (action.equals("com.example.kpopmusiccollection.AudioCache.action.START")) {
        } else if (action.equals("com.example.kpopmusiccollection.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.kpopmusiccollection.extra.FILENAME");
            // An absent or empty FILENAME falls back to the current file.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            // With ONLY_IF_CHANGED set, the save is skipped unless hasChanges is true. Without it,
            // the save always starts, subject to saveCache's own checks.
            if (!intent.getBooleanExtra("com.example.kpopmusiccollection.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                saveCurrentAs(filename);
            }
        } else if (action.equals("com.example.kpopmusiccollection.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.kpopmusiccollection.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            startLoad(filename);
        } else if (action.equals("com.example.kpopmusiccollection.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.elvezo.kpopmusiccollection.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.elvezo.kpopmusiccollection.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.kpopmusiccollection.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.elvezo.kpopmusiccollection.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.elvezo.kpopmusiccollection.extra.AUTOPLAY_INTENT");
            // The OVERWRITE flag becomes forceDownload, so setting it downloads again even when
            // the file is cached.
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.elvezo.kpopmusiccollection.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.elvezo.kpopmusiccollection.extra.FROM_URI");
            deleteCache(fromUri);
        }

        // The system does not restart the service after killing it. It comes back only through a
        // new start or bind.
        return Service.START_NOT_STICKY;
    }

    /**
     * Handles AudioCacheSaver results. Each branch acts only for the file named in savingFile, so
     * a late result for an earlier save is ignored. Each branch clears savingFile so the next save
     * of that name is accepted, then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.kpopmusiccollection.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.kpopmusiccollection.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    // Recording when the save started makes hasChanges() false until a status
                    // change that came after it, one made while saving included.
                    lastSaveTime = saveStartTime;

                    Intent _rebroadcast = new Intent();
                    _rebroadcast.setAction("com.example.kpopmusiccollection.AudioCache.broadcast.SAVED");
                    _rebroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    _rebroadcast.putExtra("com.example.kpopmusiccollection.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(_rebroadcast);

                    savingFile = "";
                    // The pending load waited for this save, so it starts only now.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.example.kpopmusiccollection.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.kpopmusiccollection.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.example.kpopmusiccollection.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.kpopmusiccollection.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // lastSaveTime is not advanced on failure, so hasChanges stays true and the
                    // next saveIfChanged tries again.
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results, both for plain loads tracked through loadingFile and for
     * merges started by mergeCache, which carry MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.kpopmusiccollection.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.kpopmusiccollection.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // For a merge, the loaded file's registered map takes in the live entries,
                    // becomes live, and is registered under currentFile. Nothing happens for the
                    // current file itself or when no map is registered for the loaded file.
                    if (intent.getBooleanExtra("com.example.kpopmusiccollection.extra.MERGE_AND_DELETE", false)) {
                        boolean loaded = false;

                        if (filename != null && filename.length() > 0) {

                            if (!filename.equals(currentFile)) {
                                AudioCacheMap mergeCache = getCache(filename);
                                if (mergeCache != null) {
                                    if (mergeCache != null) {
                                        // The adopted map needs this instance's listeners before
                                        // it becomes live.
                                        mergeCache.deleteListener = deleteListener;
                                        mergeCache.statusListener = listener;
                                        if (mergeCache != cache && cache != null) {
                                            mergeCache.merge(cache);
                                        }
                                        cache = mergeCache;
                                        // Registering it under currentFile makes a later save of
                                        // the current file write the merged entries.
                                        putCache(currentFile, cache);
                                    }

                                    // The merged cache file is no longer needed
                                    File f = getFileStreamPath(filename);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The delete's result is ignored.
                                    String path = f.getAbsolutePath();
                                    if (f.exists()) {
                                        new FileDeleter(success -> {
                                        }).execute(path);
                                    }

                                    // Flagging the file stops mergeCache from loading it again,
                                    // and removing it from the registry keeps a later switch from
                                    // picking up the merged-away map.
                                    markNotFound(AudioCacheService.this, filename);
                                    removeFromRegistry(filename);

                                    loaded = true;
                                }
                            }
                        }
                        if (loaded) {
                            // Stamps a change so the merged entries count as unsaved and the next
                            // saveIfChanged writes them.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                        }
                    } else {
                        // A plain load is applied only when it is for the current file. A load for
                        // any other file stays in the registry for a later switch to it.
                        if (filename.equals(currentFile)) {
                            // Takes the map registered under the loaded file and merges the live
                            // entries into it. The identity check in switchCache skips the merge
                            // when that map is already the live one.
                            switchCache(filename, true);
                            if (filename.equals(pendingFile))
                                pendingFile = "";
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                            // Cleared after switchCache, so a startLoad call inside it still sees
                            // this load in flight and does not start another.
                            loadingFile = "";
                        } else if (filename.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }

            } else if ("com.example.kpopmusiccollection.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.kpopmusiccollection.extra.FILENAME");
                // Cancels for any other file are ignored.
                if (filename != null) {
                    if (filename.equals(loadingFile)) {
                        broadcastCancelled(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.example.kpopmusiccollection.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.kpopmusiccollection.extra.FILENAME");
                // A merge file that does not exist is flagged so mergeCache will not try it again.
                // A plain load of the file being loaded reports an error instead.
                if (intent.getBooleanExtra("com.example.kpopmusiccollection.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFile)) {
                            broadcastError();
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.example.kpopmusiccollection.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.kpopmusiccollection.extra.FILENAME");
                // Errors from merges are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.example.kpopmusiccollection.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null) {
                        if (filename.equals(loadingFile)) {
                            broadcastError();
                            loadingFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache file. The SAVED
     * branch sends the autoplay intent and the DOWNLOADED broadcast that FileDownloaderReceiver
     * held back. For a key that is still pending, each branch also does the counter bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.kpopmusiccollection.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String saveKey = intent.getStringExtra("com.example.kpopmusiccollection.extra.KEY");
                if (saveKey != null && saveKey.length() > 0) {
                    String savePath = intent.getStringExtra("com.example.kpopmusiccollection.extra.PATH");
                    if (intent.getBooleanExtra("com.example.kpopmusiccollection.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.kpopmusiccollection.extra.AUTOPLAY_INTENT");
                        // A cancelled pending intent is skipped silently.
                        if (autoPlayIntent != null)
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                    }

                    if (isPending(saveKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(saveKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(saveKey, savePath);
                        // Example: with two downloads active, the first completion leaves 1 and
                        // keeps the notification. The second reaches 0, starts a save if anything
                        // changed, and removes the notification with stopForeground(true).
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        broadcastDownloaded(saveKey, savePath);
                    }
                }
            } else if ("com.example.kpopmusiccollection.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String saveKey = intent.getStringExtra("com.example.kpopmusiccollection.extra.KEY");
                if (saveKey != null && saveKey.length() > 0) {
                    if (isPending(saveKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(saveKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.kpopmusiccollection.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String saveKey = intent.getStringExtra("com.example.kpopmusiccollection.extra.KEY");
                if (saveKey != null && saveKey.length() > 0) {
                    if (isPending(saveKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(saveKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. One is applied to the live map when its
     * AUDIO_CACHE_FILENAME matches currentFile or the live map already has the key. A finished
     * download tagged with another file is also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Set by download() to the file that was current when the download started, so it may
            // name a file that is no longer current.
            String file = intent.getStringExtra("com.example.kpopmusiccollection.extra.AUDIO_CACHE_FILENAME");

            boolean isCurrentFile = file != null && file.equals(currentFile);

            if ("com.example.kpopmusiccollection.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String _key = intent.getStringExtra("com.example.kpopmusiccollection.extra.FROM_URI");
                if (_key != null && _key.length() > 0 &&
                        ((isCurrentFile) || cache.hasItem(_key))) {
                    String _path = intent.getStringExtra("com.example.kpopmusiccollection.extra.TO_PATH");
                    cache.setItemStatus(_key, CacheItem.CacheItemState.DOWNLOADING);
                    // Marks the key pending here too, which covers downloads this instance did not
                    // start itself. The set holds the key only once.
                    markPending(_key);
                    Intent _rebroadcast = new Intent();
                    _rebroadcast.setAction("com.example.kpopmusiccollection.AudioCache.broadcast.DOWNLOADING");
                    _rebroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    _rebroadcast.putExtra("com.example.kpopmusiccollection.extra.FROM_URI", _key);
                    _rebroadcast.putExtra("com.example.kpopmusiccollection.extra.TO_PATH", _path);
                    broadcastManager.sendBroadcast(_rebroadcast);
                }
            }

            if ("com.example.kpopmusiccollection.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String _key = intent.getStringExtra("com.example.kpopmusiccollection.extra.FROM_URI");


                if (_key != null && _key.length() > 0) {
                    if ((isCurrentFile) || cache.hasItem(_key)) {
                        String _path = intent.getStringExtra("com.example.kpopmusiccollection.extra.TO_PATH");
                        cache.setItemFlag(_key, true);
                        cache.setItemStatus(_key, CacheItem.CacheItemState.DOWNLOADED);
                        // A download that the updater records below for another cache file is
                        // autoplayed and reported once, by the updater's SAVED broadcast.
                        boolean byUpdater = !isCurrentFile && file != null && !file.isEmpty() && _path != null && !_path.isEmpty();
                        // Example: a download tagged b arrives while a is current, with a
                        // non-empty path. It is byUpdater, so there is no autoplay or DOWNLOADED
                        // broadcast here, but its status, the pending set and the counter are
                        // still updated.
                        if (!byUpdater && intent.getBooleanExtra("com.example.kpopmusiccollection.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.kpopmusiccollection.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null)
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                        }
                        // Computed before the key is removed from the set, since removing it first
                        // would make isPending false.
                        boolean isPending = isCurrentFile || isPending(_key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(_key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        if (!byUpdater)
                            broadcastDownloaded(_key, _path);
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file: let the updater record it there
                    if (!isCurrentFile) {
                        String _path = intent.getStringExtra("com.example.kpopmusiccollection.extra.TO_PATH");
                        if (file != null && !file.isEmpty() &&
                                _key != null && !_key.isEmpty() &&
                                _path != null && !_path.isEmpty()) {
                            Intent updateIntent = new Intent("com.example.kpopmusiccollection.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying every extra passes the AUTOPLAY flag and pending intent
                                // on with the rest. This hand-off runs even when the live map
                                // lacks the key.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.example.kpopmusiccollection.extra.AUDIO_CACHE_FILENAME", file);
                            updateIntent.putExtra("com.example.kpopmusiccollection.extra.KEY", _key);
                            updateIntent.putExtra("com.example.kpopmusiccollection.extra.PATH", _path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.example.kpopmusiccollection.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String _key = intent.getStringExtra("com.example.kpopmusiccollection.extra.FROM_URI");
                if (_key != null && _key.length() > 0 &&
                        ((isCurrentFile) || cache.hasItem(_key))) {
                    long _progressBytes = intent.getLongExtra("com.example.kpopmusiccollection.extra.PROGRESS_BYTES", 0);
                    long _totalBytes = intent.getLongExtra("com.example.kpopmusiccollection.extra.TOTAL_BYTES", 0);
                    String _filePath = intent.getStringExtra("com.example.kpopmusiccollection.extra.TO_PATH");
                    String filename = "";
                    if (_filePath != null) {
                        filename = _filePath;
                        // Takes the part after the last '/' or, failing that, after the last '\\'.
                        // For example, "music/song.mp3" gives "song.mp3", and a path with neither
                        // separator is used whole.
                        int i = filename.lastIndexOf('/');
                        if (i < 0)
                            i = filename.lastIndexOf('\\');
                        if (i >= 0)
                            filename = filename.substring(i + 1);
                    }
                    // The byte counts are cast to int for setProgress. Indeterminate is false, so
                    // the bar shows progress against the total.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) _totalBytes, (int) _progressBytes, false)
                            .build();


                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.kpopmusiccollection.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String _key = intent.getStringExtra("com.example.kpopmusiccollection.extra.FROM_URI");
                if (_key != null && _key.length() > 0 &&
                        ((isCurrentFile) || cache.hasItem(_key))) {
                    // Sets CANCELLED, then does the same pending and counter bookkeeping as a
                    // completion.
                    cache.setItemStatus(_key, CacheItem.CacheItemState.CANCELLED);
                    boolean isPending = isCurrentFile || isPending(_key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(_key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (isPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.kpopmusiccollection.FileDownloader.broadcast.ERROR".equals(action)) {
                String _key = intent.getStringExtra("com.example.kpopmusiccollection.extra.FROM_URI");
                if (_key != null && _key.length() > 0 &&
                        ((isCurrentFile) || cache.hasItem(_key))) {
                    cache.setItemStatus(_key, CacheItem.CacheItemState.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.kpopmusiccollection.extra.ERROR_MESSAGE");
                    // With a message, the rebroadcast ERROR carries it in the FILE extra. Without
                    // one, broadcastError sends an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {

                        Intent _rebroadcast = new Intent();
                        _rebroadcast.setAction("com.example.kpopmusiccollection.AudioCache.broadcast.ERROR");
                        _rebroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        _rebroadcast.putExtra("com.example.kpopmusiccollection.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(_rebroadcast);
                    } else {
                        broadcastError();
                    }

                    // As in the DOWNLOADED branch, a download tagged with the current file counts
                    // toward the decrement even when its key is no longer pending.
                    boolean isPending = isCurrentFile || isPending(_key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(_key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (isPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
