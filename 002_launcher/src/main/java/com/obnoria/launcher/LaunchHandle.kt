package com.obnoria.launcher

import java.nio.channels.FileChannel
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Process-wide handles for the running game: its class loader, its jar paths and the channels holding the jars.
 */
object LaunchHandle {
    @JvmField
    @Volatile
    var loader: ClassLoader? = null

    @JvmField
    @Volatile
    var jars: Array<String> = emptyArray()

    /** Channels holding the game's class path jars open; see [hold]. */
    @JvmField
    @Volatile
    var channels: Array<FileChannel?> = emptyArray()

    /**
     * Opens [paths] for reading, with NOSHARE_WRITE and NOSHARE_DELETE where the JDK offers them
     * (`com.sun.nio.file.ExtendedOpenOption`). A path that cannot be opened at all gets null.
     */
    fun hold(paths: List<Path>): Array<FileChannel?> {
        // This is looked up by reflection because the class exists only on some JDKs. Without it
        // the jars open with plain READ.
        val extended =
            runCatching {
                val type = Class.forName("com.sun.nio.file.ExtendedOpenOption")
                listOf(
                    type.getField("NOSHARE_WRITE").get(null) as OpenOption,
                    type.getField("NOSHARE_DELETE").get(null) as OpenOption,
                )
            }.getOrElse { emptyList() }
        return paths
            .map { path ->
                runCatching {
                    // If the extended options are rejected, opening is retried with plain READ.
                    // Null only when both attempts fail.
                    FileChannel.open(path, *(listOf<OpenOption>(StandardOpenOption.READ).plus(extended)).toTypedArray())
                }.getOrElse { runCatching { FileChannel.open(path, StandardOpenOption.READ) }.getOrNull() }
            }.toTypedArray()
    }

    fun release(held: Array<FileChannel?>) {
        // Null entries are skipped, and close failures are ignored so every other channel still
        // gets closed.
        held.forEach { runCatching { it?.close() } }
    }
}
