package com.elvezo.kpopmusiccollection;

/** How the player gets its audio. */
public enum PlayerType {
    /**
     * The only type, and the default when no player type is stored.
     */
    STREAM
}
