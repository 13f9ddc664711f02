package com.obnoria.launcher

/**
 * Launches a version that has already been verified and returns its StartResult.
 */
interface GameStarter {
    /** Starts the verified [version] with [gameArgs] and reports its outcome. */
    fun start(version: InstalledVersion, gameArgs: List<String>): StartResult
}
