/*
 * Holds two public static switches, read through getters, and places the audio cache in a fixed
 * folder under external storage, which counts as usable only while it is mounted.
 */
package com.elvezo.kpopmusiccollection;

import android.os.Environment;

import java.io.File;

/** The audio cache's settings and where its files live (external storage). */
public final class CacheSettings {
    /**
     * Both switches start true and are public fields, so any code can change them; the getters
     * return whatever value is current.
     */
    public static boolean keepFiles = true, autoQueue = true;

    public static boolean keepCachedFiles() {
        return keepFiles;
    }

    public static boolean shouldAutoQueue() {
        return autoQueue;
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static File getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.elvezo.kpopmusiccollection/cache/audio");
    }
}
