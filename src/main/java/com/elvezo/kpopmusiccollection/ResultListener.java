package com.elvezo.kpopmusiccollection;

/** Receives the result of a lookup task (Audio414896's listener shape). */
public interface ResultListener<T> {
    /**
     * Receives the task's result, of type T.
     */
    void onResult(T result);
}
