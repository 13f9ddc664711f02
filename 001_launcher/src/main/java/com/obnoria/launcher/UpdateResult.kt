package com.obnoria.launcher

/** How one update run ended; the launcher goes on to start the best installed build either way. */
sealed class UpdateResult {
    /** The offered build was assembled, installed and made current. */
    data class Updated(val version: InstalledVersion) : UpdateResult()

    /** The installed [build] is what the server offers. */
    data class UpToDate(val build: Int) : UpdateResult()

    /**
     * Nothing was installed, for an ordinary [reason] (no address, server unreachable, player
     * skipped). [launcherTooOld] says the offered build needs a newer launcher.
     */
    data class Skipped(val reason: String, val launcherTooOld: Boolean = false) : UpdateResult()

    /** The update went wrong in a way worth showing: a bad manifest, signature or file. */
    data class Failed(val reason: String) : UpdateResult()
}
