/*
 * Runs one launcher session and returns its exit code: 0 once a game has started, 2 when nothing
 * could start. The session stops at once if no public key is configured. Otherwise it either rolls
 * back or updates, then asks the starter to start each candidate from the store in order. A
 * user-sourced build that fails is discarded. The first such failure in a run can trigger one
 * repair update, followed by a fresh pass over the candidates. Every update outcome, including an
 * exception, becomes a log line and a status message and never ends the run.
 */
package com.obnoria.launcher

/**
 * One run of the launcher: maybe update, then start the game and get out of the way.
 */
class LauncherApp(
    private val config: LauncherConfig,
    private val options: LaunchOptions,
    private val store: VersionStore,
    private val progress: Progress,
    private val starter: GameStarter,
    private val log: (String) -> Unit,
    private val downloader: Downloader = Downloader(),
) {
    /** Returns the exit code for the launcher itself. */
    fun run(): Int {
        log("launcher 1, profile ${config.profile}, data ${store.dataDir}, bundled ${store.bundledDir}")

        // This check runs before rollback, update or start, so a launcher with no key does nothing
        // else.
        if (config.publicKeys.isEmpty()) {
            // Without a key no game file can be verified.
            log("this launcher was built without an update key, so it can verify no game files")
            progress.error(
                "New School 99 cannot start",
                "This copy of the New School 99 launcher is incomplete.\n" +
                    "Download the installer again from game-downloads.example.",
            )
            return 2
        }

        if (options.rollback) {
            val restored = store.rollback()
            progress.status(restored?.let { "Went back from build $it" }
                ?: "There is no earlier version to go back to")
        } else if (!options.noUpdate) {
            update()
        }
        // The flag starts true when the user chose --no-update or --rollback. In that case a
        // failing downloaded build is discarded without a repair update.
        var updateSafetyUsed = options.noUpdate || options.rollback

        // This loop repeats only after a repair update. Because updateSafetyUsed is then true, a
        // second pass can only start a game or return 2, so there are at most two passes.
        while (true) {
            val candidates = store.candidates()
            if (candidates.isEmpty()) {
                log("no verified game version on this PC")
                progress.error(
                    "New School 99 cannot start",
                    "The game files are missing or damaged.\n" +
                        "Reinstall New School 99 from game-downloads.example.",
                )
                return 2
            }

            // If this is still false after the inner loop, every candidate in this pass failed
            // with no repair available.
            var safetyUsed = false
            for (candidate in candidates) {
                progress.status("Starting New School 99")
                progress.detail("Build ${candidate.build} (${candidate.manifest.version})")
                progress.fraction(null)

                when (val result = starter.start(candidate, options.gameArgs)) {
                    is StartResult.Started -> {
                        log("game started from $candidate")
                        return 0
                    }
                    is StartResult.Failed -> log("could not start $candidate: ${result.reason}")
                }

                // Builds from any other source stay in the store, and the next candidate is tried.
                if (candidate.source != VersionSource.USER) {
                    // Only user-downloaded builds are discarded.
                    continue
                }

                // A failed downloaded build is discarded and, once per run, replaced by a fresh update.
                store.discard(candidate)
                // The repair happens once per run. The break skips the remaining candidates so
                // that the outer loop re-reads store.candidates() after the update.
                if (!updateSafetyUsed) {
                    updateSafetyUsed = true
                    safetyUsed = true
                    log("repairing build ${candidate.build} with a fresh update")
                    update()
                    break
                }
            }
            if (!safetyUsed) {
                progress.error(
                    "New School 99 cannot start",
                    "The game did not start.\nDetails are in ${store.dataDir.resolve("logs")}.",
                )
                return 2
            }
        }
    }

    private fun update() {
        // A --manifest-url given on the command line overrides the configured URL.
        val url = options.manifestUrl ?: config.manifestUrl
        // An exception thrown while building or running the Updater becomes Failed with its
        // toString(), for example "java.io.IOException: timeout".
        val result = try {
            Updater(store, url, config.publicKeys, downloader, progress, log).run()
        } catch (error: Exception) {
            UpdateResult.Failed(error.toString())
        }

        when (result) {
            is UpdateResult.Updated -> {
                log("updated to ${result.version}")
                progress.status("Updated to build ${result.version.build}")
            }
            is UpdateResult.UpToDate -> log("up to date (build ${result.build})")
            is UpdateResult.Skipped -> {
                log("update skipped: ${result.reason}")
                if (result.launcherTooOld) {
                    progress.status("A new launcher is available")
                    progress.detail("Download the installer again from game-downloads.example")
                    // Keeps this message on screen for 4 seconds before starting goes on.
                    Thread.sleep(4_000)
                }
            }
            is UpdateResult.Failed -> {
                // Never fatal: starting goes on with the installed versions.
                log("update failed: ${result.reason}")
                progress.status("Update failed: starting the installed version")
                // Only the first 120 characters of the reason are shown. The full text is in the
                // log line above, and the message stays on screen for 1.5 seconds.
                progress.detail(result.reason.take(120))
                Thread.sleep(1_500)
            }
        }
    }
}
