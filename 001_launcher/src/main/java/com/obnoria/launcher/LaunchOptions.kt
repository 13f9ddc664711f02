/*
 * Turns the launcher's command-line arguments into one immutable options value by taking out a
 * fixed set of launcher flags and keeping every other argument, in order, for the game. The parser
 * builds a new copy of the options for each matching flag, so a flag given twice keeps its last
 * value.
 */
package com.obnoria.launcher

import java.net.URI
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Command line options. The launcher understands a few of its own flags and
 * hands everything else to the game untouched.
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
    val gameArgs: List<String> = emptyList(),
) {
    companion object {
        fun parse(args: Array<String>): LaunchOptions {
            var options = LaunchOptions()
            val game = mutableListOf<String>()
            for (arg in args) {
                options = when {
                    arg == "--no-update" -> options.copy(noUpdate = true)
                    arg == "--rollback" -> options.copy(rollback = true)
                    arg == "--headless" -> options.copy(headless = true)
                    arg.startsWith("--data-dir=") ->
                        options.copy(dataDir = Paths.get(arg.substringAfter('=')))
                    arg.startsWith("--bundled-dir=") ->
                        options.copy(bundledDir = Paths.get(arg.substringAfter('=')))
                    arg.startsWith("--manifest-url=") ->
                        options.copy(manifestUrl = URI(arg.substringAfter('=')))
                    // These two prefixes are GameRunner's constants, and only the text after each
                    // prefix becomes the path.
                    arg.startsWith(GameRunner.RUN_FLAG) ->
                        options.copy(runDir = Paths.get(arg.removePrefix(GameRunner.RUN_FLAG)))
                    arg.startsWith(GameRunner.READY_FLAG) ->
                        options.copy(readyFile = Paths.get(arg.removePrefix(GameRunner.READY_FLAG)))
                    else -> {
                        game += arg
                        options
                    }
                }
            }
            // The game arguments are attached once, after every argument has been sorted.
            return options.copy(gameArgs = game)
        }
    }
}
