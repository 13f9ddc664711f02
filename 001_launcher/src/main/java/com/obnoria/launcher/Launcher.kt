/*
 * Starts the launcher process: it parses the command line, loads the packaged configuration and
 * then takes one of two paths. In helper mode it hands a prepared run directory straight to
 * GameRunner and exits with its code. Otherwise it sets up a log under the data directory, picks a
 * progress display, and runs LauncherApp with a VersionStore and a ProcessGameStarter that share
 * that log. Any throwable from the run is logged with its stack trace, shown through the progress
 * display, and turned into exit code 2. The progress display is closed on every outcome of the
 * run, before exitProcess.
 */
package com.obnoria.launcher

import java.awt.GraphicsEnvironment
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.file.Files
import kotlin.system.exitProcess

/** Process entry point. */
fun main(args: Array<String>) {
    val options = LaunchOptions.parse(args)
    val config = try {
        LauncherConfig.load()
    } catch (exception: Exception) {
        System.err.println("[Launcher] bad launcher.properties: ${exception.message}")
        // A configuration error ends the process with code 2 before any logging or window exists.
        exitProcess(2)
    }

    // Helper mode: run a prepared install directly, no logging/splash/update flow.
    options.runDir?.let { runDir ->
        val code = GameRunner.run(runDir, options.readyFile, config.publicKeys, options.gameArgs) { line ->
            System.err.println("[Launcher] $line")
        }
        // A null code returns from main without calling exitProcess.
        if (code != null) exitProcess(code)
        return
    }

    val dataDir = options.dataDir ?: LauncherConfig.defaultDataDir()
    // Diagnostics go to stderr and to a durable log file under the data directory.
    val log = LauncherLog(runCatching {
        // If the logs directory cannot be created, LauncherLog gets null and writes to stderr
        // only.
        Files.createDirectories(dataDir.resolve("logs")).resolve("launcher.log")
    }.getOrNull())
    val progress = if (options.headless || GraphicsEnvironment.isHeadless()) {
        LogProgress(log)
    } else {
        // If the window cannot be opened, progress is reported through the log instead.
        runCatching { ProgressWindow.open() }.getOrElse { LogProgress(log) }
    }
    val code = try {
        val launcher = LauncherApp(
            config = config,
            options = options,
            store = VersionStore(dataDir, options.bundledDir ?: LauncherConfig.defaultBundledDir(), config.publicKeys, log),
            progress = progress,
            starter = ProcessGameStarter(dataDir, log),
            log = log,
        )
        launcher.run()
    } catch (error: Throwable) {
        // Record the full trace before showing the error.
        val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
        log("launcher failed: $trace")
        progress.error(
            "New School 99 launcher",
            "Something went wrong: ${error.message}" +
                "\nDetails are in ${dataDir.resolve("logs")}.",
        )
        // This is the same exit code as a bad configuration.
        2
    } finally {
        progress.close()
    }
    exitProcess(code)
}
