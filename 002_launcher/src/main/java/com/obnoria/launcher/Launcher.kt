/*
 * Starts the launcher process by parsing options and loading the bundled config, then either runs
 * the game directly when a run directory is given or drives the update launcher under a
 * self-install trial. A config load failure exits with 2, after reverting an active trial and
 * relaunching when that applies. In launcher mode, a trial that reverted on begin restarts at
 * once. Otherwise the app runs with a progress window or log-based progress, and its exit code and
 * failure flag decide how the trial finishes.
 */
package com.obnoria.launcher

import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.net.URI
import java.nio.file.Files
import kotlin.system.exitProcess

/**
 * Entry point. In child mode it runs the game directly; otherwise it runs the
 * launcher inside a [SelfInstall.Trial] and reports how that ended.
 */
fun main(args: Array<String>) {
    val options = LaunchOptions.parse(args)

    val config: LauncherConfig
    try {
        config = LauncherConfig.load()
    } catch (e: Exception) {
        // A bad /ns99/launcher.properties: revert an in-progress trial if one applies, then halt.
        System.err.println("[Launcher] bad launcher.properties: ${e.message}")
        // Only launcher mode handles trials, so a child JVM given a run directory never reverts
        // anything here.
        if (options.runDir == null) {
            val dataDir = options.dataDir ?: LauncherConfig.defaultDataDir()
            SelfInstall.Trial.begin({ System.err.println("[Launcher] $it") }, dataDir = dataDir)?.let { trial ->
                if (trial.revert("its settings did not load")) trial.relaunch(args.toList())
            }
        }
        exitProcess(2)
    }

    // Child-JVM mode: runs the game without a trial.
    options.runDir?.let { dir ->
        GameRunner.run(
            dir,
            options.readyFile,
            config.publicKeys,
            options.gameArgs,
            options.relaunch,
            options.manifestUrl ?: config.manifestUrl,
        ) { System.err.println("[Launcher] $it") }?.let { exitProcess(it) }
        // A null result from GameRunner leaves no exit code to report, so main simply returns and
        // never falls through into launcher mode.
        return
    }
    val dataDir = options.dataDir ?: LauncherConfig.defaultDataDir()
    val log = LauncherLog(
        runCatching { Files.createDirectories(dataDir.resolve("logs")).resolve("launcher.log") }.getOrNull(),
    )

    // A null trial makes every trial step below a no-op.
    val trial = SelfInstall.Trial.begin(log, dataDir = dataDir)
    if (trial?.reverted == true) {
        // The previous release was restored; restart into it.
        trial.relaunch(args.toList())
        exitProcess(0)
    }

    val headless = options.headless || GraphicsEnvironment.isHeadless()
    // If the window cannot open, progress goes to the log so a display failure does not stop the
    // launch.
    val progress: Progress = if (headless) LogProgress(log) else
        runCatching { ProgressWindow.open() }.getOrElse { LogProgress(log) }

    // With no update keys the run counts as failed even when the app returns 0, so the trial ends
    // as LAUNCHER_FAILED.
    var launcherFailed = config.publicKeys.isEmpty()

    val code = try {
        val store = VersionStore(
            dataDir,
            bundledDir = options.bundledDir ?: LauncherConfig.defaultBundledDir(),
            keys = config.publicKeys,
            log = log,
        )
        val launcherCommand = ProcessGameStarter.launcherCommand()
        val starter = ProcessGameStarter(
            dataDir,
            log,
            command = launcherCommand,
            relaunch = Relaunch.command(launcherCommand, options),
            manifestUrl = options.manifestUrl ?: config.manifestUrl,
        )
        LauncherApp(
            config = config,
            options = options,
            store = store,
            progress = progress,
            starter = starter,
            log = log,
            downloader = Downloader(websiteFallback = WebsiteFallback(log = log)),
        ).run()
    } catch (e: Throwable) {
        launcherFailed = true
        log("launcher failed: ${e.stackTraceToString()}")
        progress.error(
            "New School 99 launcher",
            "Something went wrong: ${e.message}\nDetails are in ${dataDir.resolve("logs")}.",
        )
        2
    } finally {
        // Runs in finally, so the window closes before the trial is finished and the process
        // exits.
        progress.close()
    }

    trial?.let { t ->
        val ending = when {
            // Failure is checked first: code 0 with empty keys gives LAUNCHER_FAILED, while code 1
            // without a failure gives GAME_DID_NOT_START.
            launcherFailed -> SelfInstall.Trial.Ending.LAUNCHER_FAILED
            code == 0 -> SelfInstall.Trial.Ending.CLEAN
            else -> SelfInstall.Trial.Ending.GAME_DID_NOT_START
        }
        if (t.finish(ending)) t.relaunch(SelfInstall.Trial.relaunchArgs(args.toList()))
    }
    exitProcess(code)
}

/**
 * Opens only http and https URLs in the browser; on Linux falls back to
 * `xdg-open` when the desktop API cannot.
 */
internal fun openInBrowser(url: String) {
    val uri = runCatching { URI(url) }.getOrNull() ?: return
    if (uri.scheme?.lowercase() !in setOf("https", "http")) return
    // Any exception from the desktop API counts as not opened.
    val opened = runCatching {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(uri)
            true
        } else false
    }.getOrDefault(false)
    if (!opened && System.getProperty("os.name").orEmpty().lowercase().contains("linux")) {
        // Starts xdg-open without waiting for it and ignores any start failure.
        runCatching { ProcessBuilder("xdg-open", uri.toString()).start() }
    }
}
