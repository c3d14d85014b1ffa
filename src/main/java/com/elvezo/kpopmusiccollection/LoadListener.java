package com.elvezo.kpopmusiccollection;

/** Receives a lookup's result on the main thread, or its error on the background thread (Audio414899's shape). */
public interface LoadListener<E, R> {
    void onLoad(R result);

    /**
     * Runs on the background thread, so it must not touch views.
     */
    void onBackgroundLoadError(E error);
}
