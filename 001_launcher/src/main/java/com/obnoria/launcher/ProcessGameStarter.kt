package com.obnoria.launcher

import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.exists
import kotlin.io.path.readText

/**
 * The default [GameStarter]: runs each game version as its own process, then waits for the
 * child to report through its `--ns99-ready=<file>` handshake — `"ok"` once the game is
 * up, `"fail<message>"` if it failed. A child that exits before reporting is reported as a
 * failure; one still running when the wait times out counts as started.
 *
 * The child's output goes to `<data>/logs/client.log`. The previous run's log is kept as
 * `client.1.log`; if that rotation fails, the run logs to a timestamped file instead.
 */
class ProcessGameStarter(
    private val dataDir: Path,
    private val log: (String) -> Unit,
    /** The command prefix that runs the launcher (see [launcherCommand]). */
    private val command: List<String> = launcherCommand(),
    /** How long to wait for the child's handshake. */
    private val readyTimeoutMillis: Long = 120_000,
) : GameStarter {

    override fun start(version: InstalledVersion, gameArgs: List<String>): StartResult {
        val runDir = dataDir.resolve("run")
        val logsDir = dataDir.resolve("logs")
        Files.createDirectories(runDir)
        Files.createDirectories(logsDir)
        // The pid plus nanoTime keeps token names distinct across launcher processes and repeated
        // starts.
        val token = runDir.resolve("ready-${ProcessHandle.current().pid()}-${System.nanoTime()}.txt")
        var logFile = logsDir.resolve("client.log")
        // If moving the old log aside fails, the child writes to a fresh timestamped file, so the
        // old log is not truncated.
        if (Files.exists(logFile) && runCatching {
                VersionStore.moveReplacing(logFile, logsDir.resolve("client.1.log"))
            }.isFailure
        ) {
            logFile = logsDir.resolve("client-${System.currentTimeMillis()}.log")
        }
        val argv = buildList {
            addAll(command)
            add("${GameRunner.RUN_FLAG}${version.dir}")
            add("${GameRunner.READY_FLAG}$token")
            addAll(gameArgs)
        }
        log("starting the game run for $version")
        val process = try {
            // Stderr is merged into the log, which is truncated on open. A start failure becomes
            // Failed instead of propagating.
            ProcessBuilder(argv)
                .redirectErrorStream(true)
                .redirectOutput(logFile.toFile())
                .start()
        } catch (e: Exception) {
            return StartResult.Failed("could not start the game process: ${e.message}")
        }
        try {
            val deadline = System.currentTimeMillis() + readyTimeoutMillis
            while (System.currentTimeMillis() < deadline) {
                val verdict = if (Files.exists(token)) {
                    // A read failure counts as no verdict and is retried on the next 100 ms poll.
                    runCatching { token.readText().trim() }.getOrDefault("")
                } else {
                    ""
                }
                when {
                    verdict == "ok" -> return StartResult.Started
                    // "fail boom" yields the message "boom"; a bare "fail" yields an empty
                    // message.
                    verdict.startsWith("fail") -> return StartResult.Failed(verdict.removePrefix("fail").trim())
                }
                // This is checked after the token, so a child that reported and then exited still
                // returns its verdict.
                if (!process.isAlive) {
                    return StartResult.Failed(
                        "the game process exited with code ${process.exitValue()} before it started"
                    )
                }
                Thread.sleep(100)
            }
            // A child still alive at the timeout counts as started even without a handshake.
            return if (process.isAlive) {
                StartResult.Started
            } else {
                StartResult.Failed("the game process did not start")
            }
        } finally {
            // The token is deleted on every path after the process starts, so run files do not
            // pile up.
            Files.deleteIfExists(token)
        }
    }

    companion object {
        /**
         * The command prefix that re-invokes this launcher: the jpackage app launcher when
         * present, otherwise this JVM's java binary with the current input arguments (minus
         * agents) and classpath, running `com.obnoria.launcher.LauncherKt`.
         */
        fun launcherCommand(): List<String> {
            // The jpackage launcher is used only when its file actually exists.
            System.getProperty("jpackage.app-path")
                ?.takeIf { it.isNotBlank() }
                ?.let { appPath ->
                    if (Files.exists(Paths.get(appPath))) return listOf(appPath)
                }
            val javaHome = Paths.get(System.getProperty("java.home"))
            val windows = (System.getProperty("os.name") ?: "").startsWith("Windows")
            // Prefer javaw where present.
            val javaw = javaHome.resolve("bin").resolve(if (windows) "javaw.exe" else "java")
            val java = if (javaw.exists()) javaw else javaHome.resolve("bin").resolve(if (windows) "java.exe" else "java")
            val jvmArgs = runCatching { ManagementFactory.getRuntimeMXBean().inputArguments }
                .getOrDefault(emptyList())
                // Debugger and agent flags are not passed on to the child.
                .filterNot { it.startsWith("-agentlib") || it.startsWith("-javaagent") }
            return listOf(java.toString()) + jvmArgs +
                listOf("-cp", System.getProperty("java.class.path"), "com.obnoria.launcher.LauncherKt")
        }
    }
}
