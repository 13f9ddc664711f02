package com.obnoria.launcher

import java.net.URI
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Tiny hand-rolled argument parser for the launcher.
 *
 * Launcher flags (`--data-dir=`, `--bundled-dir=`, `--manifest-url=`, `--no-update`, `--rollback`,
 * `--headless` and the update/staging flags below) are consumed here. Everything else is passed
 * through unchanged to the game client in [gameArgs].
 */
data class LaunchOptions(
    val noUpdate: Boolean = false,
    val rollback: Boolean = false,
    val headless: Boolean = false,
    val dataDir: Path? = null,
    val bundledDir: Path? = null,
    val manifestUrl: URI? = null,
    val runDir: Path? = null,
    val readyFile: Path? = null,
    /** Value of `--update-required=`; 0 when the value is not a number. */
    val updateRequiredAbove: Int? = null,
    /** Set by `--update-ready`. */
    val updateReady: Boolean = false,
    /** Process id from `--wait-pid=`, or null when missing or not a number. */
    val waitPid: Long? = null,
    /** Game argument string from `--ns99-relaunch=`. */
    val relaunch: String? = null,
    /** Every arg that isn't a launcher flag above, in original order. */
    val gameArgs: List<String> = emptyList(),
) {
    companion object {
        const val UPDATE_REQUIRED_FLAG = "--update-required="
        const val WAIT_PID_FLAG = "--wait-pid="
        const val UPDATE_READY_FLAG = "--update-ready"

        fun parse(args: Array<String>): LaunchOptions {
            var noUpdate = false
            var rollback = false
            var headless = false
            var dataDir: Path? = null
            var bundledDir: Path? = null
            var manifestUrl: URI? = null
            var updateRequiredAbove: Int? = null
            var updateReady = false
            var waitPid: Long? = null
            var relaunch: String? = null
            var runDir: Path? = null
            var readyFile: Path? = null
            val game = ArrayList<String>()

            // The first matching branch wins, and a repeated flag keeps its last value. Flags are
            // matched by prefix, so a flag written without its `=` falls through to gameArgs.
            for (arg in args) when {
                arg == "--no-update" -> noUpdate = true
                arg == "--rollback" -> rollback = true
                arg == "--headless" -> headless = true
                // This splits at the flag's own '=', so "--data-dir=a=b" gives "a=b".
                arg.startsWith("--data-dir=") -> dataDir = Paths.get(arg.substringAfter('='))
                arg.startsWith("--bundled-dir=") -> bundledDir = Paths.get(arg.substringAfter('='))
                // A malformed URI throws out of parse.
                arg.startsWith("--manifest-url=") -> manifestUrl = URI(arg.substringAfter('='))
                // A present but non-numeric value gives 0, while an absent flag stays null. For
                // example, " 5 " gives 5 and "x" gives 0.
                arg.startsWith(UPDATE_REQUIRED_FLAG) ->
                    updateRequiredAbove = arg.removePrefix(UPDATE_REQUIRED_FLAG).trim().toIntOrNull() ?: 0
                arg == UPDATE_READY_FLAG -> updateReady = true
                // Unlike `--update-required=`, a non-numeric value here gives null.
                arg.startsWith(WAIT_PID_FLAG) ->
                    waitPid = arg.removePrefix(WAIT_PID_FLAG).trim().toLongOrNull()
                arg.startsWith(Relaunch.FLAG) ->
                    relaunch = arg.removePrefix(Relaunch.FLAG)
                arg.startsWith(GameRunner.RUN_FLAG) -> runDir = Paths.get(arg.removePrefix(GameRunner.RUN_FLAG))
                arg.startsWith(GameRunner.READY_FLAG) -> readyFile = Paths.get(arg.removePrefix(GameRunner.READY_FLAG))

                else -> game.add(arg)
            }
            // Arguments are positional and follow the constructor order, not the order of the
            // locals. runDir and readyFile come before updateRequiredAbove, so reordering either
            // list silently swaps values.
            return LaunchOptions(
                noUpdate, rollback, headless, dataDir, bundledDir, manifestUrl,
                runDir, readyFile, updateRequiredAbove,
                updateReady,
                waitPid, relaunch, game,
            )
        }
    }
}
