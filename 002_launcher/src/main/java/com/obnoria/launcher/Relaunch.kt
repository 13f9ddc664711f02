package com.obnoria.launcher

import java.net.URLDecoder
import java.net.URLEncoder

/** Encoding and building of the command line used to relaunch the launcher. */
object Relaunch {
    /** System property carrying the encoded launcher invocation. */
    const val PROPERTY = "ns99.launcher.relaunch"

    /** System property carrying the manifest URL. */
    const val MANIFEST_PROPERTY = "ns99.launcher.manifestUrl"

    /** Prefix of the single argument carrying the encoded invocation to a re-executed launcher. */
    const val FLAG = "--ns99-relaunch="

    /** Encode an invocation as a space-separated list of URL-encoded arguments. */
    fun encode(command: List<String>): String =
        command.joinToString(" ") { URLEncoder.encode(it, Charsets.UTF_8) }

    /** Decode an [encode]d invocation; empty input yields an empty list. */
    fun decode(text: String): List<String> =
        text.split(' ').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, Charsets.UTF_8) }

    /** The command a relaunched client runs: the launcher, the launcher options, and the game's
     *  own arguments. */
    fun command(launcher: List<String>, options: LaunchOptions): List<String> = launcher +
        buildList {
            // Launcher options go before gameArgs, so the game's arguments always come last.
            if (options.headless) add("--headless")
            options.dataDir?.let { add("--data-dir=$it") }
            options.bundledDir?.let { add("--bundled-dir=$it") }
            options.manifestUrl?.let { add("--manifest-url=$it") }
        } + options.gameArgs
}
