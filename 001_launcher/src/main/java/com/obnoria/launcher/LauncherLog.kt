/*
 * Writes each diagnostic line to stderr, and also appends it with a timestamp to the file when one
 * is given. On construction, an existing log is moved to launcher.1.log, so only one previous run
 * is kept. File errors are ignored. A null file means stderr only.
 */
package com.obnoria.launcher

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Appends timestamped launcher diagnostics to the given file, rotating it at startup. */
class LauncherLog(private val file: Path?) : (String) -> Unit {
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    init {
        file?.let {
            runCatching {
                Files.createDirectories(it.parent)
                if (Files.exists(it)) VersionStore.moveReplacing(it, it.resolveSibling("launcher.1.log"))
            }
        }
    }

    /**
     * Synchronized, so lines from concurrent callers are appended whole.
     */
    @Synchronized
    override fun invoke(line: String) {
        val stamped = "[${LocalDateTime.now().format(stamp)}] $line"
        // The stderr copy carries no timestamp.
        System.err.println("[Launcher] $line")
        file?.let {
            runCatching {
                Files.writeString(
                    it,
                    stamped + System.lineSeparator(),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND,
                )
            }
        }
    }
}
