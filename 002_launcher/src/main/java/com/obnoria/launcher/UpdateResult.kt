package com.obnoria.launcher

/** How one update run ended; the launcher goes on to start the best installed build either way. */
sealed class UpdateResult {
    /** The offered build was assembled, installed and made current. */
    data class Updated(val version: InstalledVersion) : UpdateResult()

    /** The installed [build] is what the server offers. */
    data class UpToDate(val build: Int) : UpdateResult()

    /**
     * Nothing was installed, for an ordinary [reason]. [retryable] says a retry can help (the
     * server was unreachable or another launcher was updating); [launcherTooOld] says the offered
     * build needs a newer launcher.
     */
    data class Skipped(
        val reason: String,
        val retryable: Boolean = false,
        val launcherTooOld: Boolean = false,
    ) : UpdateResult()

    /** The update went wrong in a way worth showing; [hint] says what the player can do, if known. */
    data class Failed(val reason: String, val hint: String = "") : UpdateResult()
}
