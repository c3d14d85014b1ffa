package com.elvezo.kpopmusiccollection;

/** Marks a party of the audio cache: AudioCacheService is one, the screens hold a reference of this type. */
public interface CacheListener {
}
