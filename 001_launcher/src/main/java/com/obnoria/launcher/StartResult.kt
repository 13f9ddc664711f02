package com.obnoria.launcher

/**
 * What launching the game produced.
 */
sealed class StartResult {
    /** The JVM is running the game. */
    object Started : StartResult()

    /**
     * Not started. [reason] is human-readable.
     */
    data class Failed(val reason: String) : StartResult()
}
