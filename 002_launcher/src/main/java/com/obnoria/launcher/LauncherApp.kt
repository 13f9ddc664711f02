package com.obnoria.launcher

import java.net.URI
import java.util.concurrent.TimeUnit

/**
 * The launcher: apply a pending update, find a usable game build and run it.
 */
class LauncherApp(
    private val config: LauncherConfig,
    private val options: LaunchOptions,
    private val store: VersionStore,
    private val progress: Progress,
    private val starter: GameStarter,
    private val log: (String) -> Unit,
    private val downloader: Downloader = Downloader(),
    private val openUrl: (String) -> Unit = ::openInBrowser,
) {
    fun run(): Int {
        log("launcher 5, profile ${config.profile}, data ${store.dataDir}, bundled ${store.bundledDir}")
        if (config.publicKeys.isEmpty()) {
            // Without an update key nothing downloaded could be verified, so refuse to start.
            log("this launcher was built without an update key, so it can verify no game files")
            progress.error(
                "New School 99 cannot start",
                "This copy of the New School 99 launcher is incomplete.\n" +
                    "Download the installer again from game.example."
            )
            return 2
        }
        // When the game asked for an update, it has to be installed before anything starts.
        val required = options.updateRequiredAbove
        if (options.rollback) {
            val from = store.rollback()
            // A rollback skips the update check entirely.
            progress.status(if (from != null) "Went back from build $from" else "There is no earlier version to go back to")
        } else if (required != null) {
            if (!requiredUpdate(required, voluntarily = options.updateReady)) {
                log("update asked for by the game (build $required) did not happen; the player closed the launcher")
                // Exit code 0: closing the launcher here is the player's choice, unlike the 2
                // returned when nothing can start.
                return 0
            }
        } else if (!options.noUpdate) {
            update()
        }
        // The update above runs while the previous game may still be open; only starting the game
        // waits for it to exit.
        waitForPreviousGame()
        // Self-heal: a version from the data directory that fails to start is discarded and the
        // next candidate is tried. The first such failure also fetches a fresh update and starts
        // over with the new candidates; `updateSafetyUsed` makes sure that repair happens only once.
        var updateSafetyUsed = options.noUpdate || options.rollback
        while (true) {
            val candidates = store.candidates()
            if (candidates.isEmpty()) {
                log("no verified game version on this PC")
                progress.error(
                    "New School 99 cannot start",
                    "The game files are missing or damaged.\nReinstall New School 99 from game.example."
                )
                return 2
            }
            var safetyUsed = false
            for (candidate in candidates) {
                progress.status("Starting New School 99")
                progress.detail("Build ${candidate.build} (${candidate.manifest.version})")
                // Game boot work has no countable progress; the screen shows a busy bar meanwhile.
                progress.fraction(null)
                when (val result = starter.start(candidate, options.gameArgs)) {
                    is StartResult.Started -> {
                        log("game started from $candidate")
                        return 0
                    }
                    is StartResult.Failed -> {
                        log("could not start $candidate: ${result.reason}")
                        // Only builds from the data directory are discarded; a bundled build that
                        // fails stays in place and the next candidate is tried.
                        if (candidate.source == VersionSource.USER) {
                            store.discard(candidate)
                            if (!updateSafetyUsed) {
                                updateSafetyUsed = true
                                log("repairing build ${candidate.build} with a fresh update")
                                update()
                                // Leaving the loop with this flag set makes the outer loop reread
                                // the candidates the update just installed; without it the fresh
                                // build would never be tried.
                                safetyUsed = true
                                break
                            }
                        }
                    }
                }
            }
            // Reached when every candidate failed with no repair to try, so the error below is
            // shown.
            if (!safetyUsed) break
        }
        progress.error(
            "New School 99 cannot start",
            "The game did not start.\nDetails are in ${store.dataDir.resolve("logs")}."
        )
        return 2
    }

    /**
     * The game at build [running] needs an update. Keeps offering Retry until a newer build is
     * installed or the player gives up.
     *
     * @param voluntarily true when the player chose "Restart now" in game rather than being
     *   forced to update.
     * @return true when the best installed build should be started, false when the player closed
     *   the launcher.
     */
    private fun requiredUpdate(running: Int, voluntarily: Boolean = false): Boolean {
        log(
            if (voluntarily) "the player chose Restart now in game (build $running) to install the update"
            else "the game (build $running) needs an update to log in"
        )
        while (true) {
            progress.status("Updating New School 99")
            progress.detail(if (voluntarily) "Installing the new version" else "A new version is required to play")

            val result = fetchUpdate(allowPlayNow = false)
            // The first candidate is taken as the newest; with none installed, newest is 0 and
            // never beats a positive running build.
            val newest = store.candidates().firstOrNull()?.build ?: 0
            if (newest > running) {
                log("update required: build $newest is ready (was $running) after $result")
                progress.status("Updated to build $newest")
                return true
            }
            // The site has nothing newer than what is installed: start it again.
            if (result is UpdateResult.Updated || result is UpdateResult.UpToDate) {
                log("update required: nothing newer than build $newest on the site ($result); starting it again")
                return true
            }
            val offer = when (result) {
                // The launcher itself must be replaced: retrying here would never succeed.
                is UpdateResult.Skipped -> when {
                    result.launcherTooOld -> {
                        log("update required: ${result.reason}")
                        val picked = progress.choose(
                            "A new launcher is needed",
                            "This New School 99 update needs a newer launcher.\n" +
                                "Download the installer again from game.example.",
                            listOf("Open game.example", "Close"),
                        )
                        if (picked == 0) openWebsite()
                        return false
                    }
                    // Not worth retrying: start the best installed build.
                    !result.retryable -> {
                        log("update required: ${result.reason}; starting the best installed build")
                        return true
                    }
                    else -> "Couldn't download the update" to UNREACHABLE_MESSAGE
                }
                is UpdateResult.Failed -> "The update didn't finish" to
                    (result.reason + "\n" + result.hint.ifEmpty { DEFAULT_FAILED_HINT })
                // Updated and UpToDate were handled above.
                else -> throw NoWhenBranchMatchedException()
            }
            // Only a retryable Skipped or a Failed reaches this point, so the cast cannot fail.
            log("update required: " + ((result as? UpdateResult.Skipped)?.reason
                ?: (result as UpdateResult.Failed).reason))
            // The busy bar replaces any download progress left on screen while the choice is open.
            progress.fraction(null)
            var picked = progress.choose(offer.first, offer.second, REQUIRED_ANSWERS)
            // "Get help" opens Discord and shows the same choice again.
            while (picked == ANSWER_HELP) {
                log("update required: the player opened Get help (Discord)")
                openHelp()
                picked = progress.choose(offer.first, offer.second, REQUIRED_ANSWERS)
            }
            // Retry goes round the loop again; "Close" gives up without starting the game.
            if (picked == ANSWER_RETRY) {
                log("update required: the player chose Retry")
                continue
            }
            return false
        }
    }

    private fun openHelp() = openUrl(DISCORD_INVITE)

    /**
     * Waits up to [PREVIOUS_GAME_WAIT_SECONDS] for the previous game process to exit, then
     * starts anyway.
     */
    private fun waitForPreviousGame() {
        val pid = options.waitPid ?: return
        // An empty result means no such process exists any more, so there is nothing to wait for.
        val handle = ProcessHandle.of(pid).orElse(null) ?: return
        if (!handle.isAlive) return
        progress.status("Closing the old version")
        progress.detail("")
        try {
            // get throws TimeoutException after the limit; any exception, interruption included,
            // is logged and the game starts anyway.
            handle.onExit().get(PREVIOUS_GAME_WAIT_SECONDS, TimeUnit.SECONDS)
        } catch (_: Exception) {
            log("the previous game (pid $pid) is still running after $PREVIOUS_GAME_WAIT_SECONDS s; starting anyway")
        }
    }

    private fun openWebsite() = openUrl(WEBSITE)

    private fun fetchUpdate(allowPlayNow: Boolean): UpdateResult {
        val url: URI? = options.manifestUrl ?: config.manifestUrl
        // Without "Play now" the player cannot skip the update.
        val shown = if (allowPlayNow) progress else object : Progress by progress {
            override fun allowSkip(allowed: Boolean) = Unit
            override fun skipRequested() = false
        }
        return try {
            Updater(store, url, config.publicKeys, downloader, shown, log).run()
        } catch (e: Exception) {
            UpdateResult.Failed(e.toString())
        }
    }

    private fun update() {
        when (val result = fetchUpdate(allowPlayNow = true)) {
            is UpdateResult.Updated -> {
                log("updated to ${result.version}")
                progress.status("Updated to build ${result.version.build}")
            }
            is UpdateResult.UpToDate -> log("up to date (build ${result.build})")
            is UpdateResult.Skipped -> {
                log("update skipped: ${result.reason}")
                // An unreachable server is announced for a moment, unless the player chose
                // "Play now"; a launcher that is too old is announced longer.
                if (result.reason.startsWith(Updater.UNREACHABLE_PREFIX) &&
                    !progress.skipRequested()
                ) {
                    progress.status("Couldn't reach game.example: starting the installed version")
                    progress.detail("Updates are checked again next time")
                    Thread.sleep(1500) // let it be read
                } else if (result.launcherTooOld) {
                    progress.status("A new launcher is available")
                    progress.detail("Download the installer again from game.example")
                    Thread.sleep(4000)
                }
            }
            is UpdateResult.Failed -> {
                log("update failed: ${result.reason}" + if (result.hint.isEmpty()) "" else " | " + result.hint)
                progress.status("Update failed: starting the installed version")
                // Only the first 120 characters of the reason are shown; the full text is in the
                // log above.
                progress.detail(result.reason.take(120))
                Thread.sleep(1500)
            }
        }
    }

    companion object {
        /** How long to wait for the previous game process to exit. */
        const val PREVIOUS_GAME_WAIT_SECONDS = 30L
        const val WEBSITE = "https://game.example/"
        const val DISCORD_INVITE = "https://discord.gg/example"
        /** Shown when the update server could not be reached during a required update. */
        const val UNREACHABLE_MESSAGE =
            "New School 99 couldn't reach game.example to download the update.\n" +
            "Check your internet, VPN or firewall, then Retry. Still stuck? Get help."
        /** Shown after a failed update that carries no hint of its own. */
        const val DEFAULT_FAILED_HINT =
            "Check your internet, VPN or firewall, then Retry. Still stuck? Get help."
        /** The answers offered while an update is required, indexed by the ANSWER_ constants. */
        val REQUIRED_ANSWERS = listOf("Retry", "Get help", "Close")
        /**
         * These indices must match REQUIRED_ANSWERS; any other answer, such as Close at 2, gives
         * up.
         */
        const val ANSWER_RETRY = 0
        const val ANSWER_HELP = 1
    }
}
