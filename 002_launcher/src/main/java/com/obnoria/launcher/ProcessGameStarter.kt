package com.obnoria.launcher

import java.lang.management.ManagementFactory
import java.net.URI
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.readText

/**
 * Starts the game by spawning a *fresh copy of this launcher* as a child process in game mode
 * (`--ns99-run=<dir>`). The child reports through a ready file: `ok` means started, `fail <reason>`
 * means it failed. If the ready file never appears, the child still being alive at the timeout
 * counts as started. The child's combined output goes to `logs/client.log`.
 */
class ProcessGameStarter(
    private val dataDir: Path,
    private val log: (String) -> Unit,
    private val command: List<String> = launcherCommand(),
    private val readyTimeoutMillis: Long = 120_000L,
    private val relaunch: List<String> = emptyList(),
    private val manifestUrl: URI? = null,
) : GameStarter {

    override fun start(version: InstalledVersion, gameArgs: List<String>): StartResult {
        val runDir = dataDir.resolve("run")
        val logDir = dataDir.resolve("logs")
        runDir.createDirectories()
        logDir.createDirectories()
        // The pid and nanosecond suffix keep concurrent launchers and repeated starts from reading
        // one another's ready file.
        val ready = runDir.resolve(
            "ready-${ProcessHandle.current().pid()}-${System.nanoTime()}.txt",
        )
        // Send the child's combined stdout/stderr to client.log.
        var clientLog: Path = logDir.resolve("client.log")
        if (clientLog.exists()) {
            // Keep the previous log as client.1.log; if it can't be moved, write to a timestamped
            // file instead.
            runCatching {
                // Only one earlier log is kept: any existing client.1.log is overwritten.
                VersionStore.moveReplacing(clientLog, logDir.resolve("client.1.log"))
            }.onFailure {
                clientLog = logDir.resolve("client-${System.currentTimeMillis()}.log")
            }
        }
        val full = runCommand(version, ready, gameArgs)
        log("starting the game run for $version")
        val process = try {
            ProcessBuilder(full)
                .redirectErrorStream(true)
                .redirectOutput(clientLog.toFile())
                .apply {
                    // Merge the diagnostic flags into the child's JAVA_TOOL_OPTIONS.
                    environment()[TOOL_OPTIONS] = gameToolOptions(environment()[TOOL_OPTIONS])
                }
                .start()
        } catch (e: Exception) {
            return StartResult.Failed("could not start the game process: ${e.message}")
        }
        val deadline = System.currentTimeMillis() + readyTimeoutMillis
        try {
            while (System.currentTimeMillis() < deadline) {
                // A missing or unreadable ready file reads as empty, so a half-written file is
                // simply polled again after the next sleep.
                val verdict = if (ready.exists()) runCatching { ready.readText().trim() }.getOrDefault("") else ""
                when {
                    // The ready file is checked before liveness, so a child that writes "ok" and
                    // then exits quickly still counts as started.
                    verdict == "ok" -> return StartResult.Started
                    verdict.startsWith("fail") -> return StartResult.Failed(verdict.removePrefix("fail").trim())
                    !process.isAlive ->
                        return StartResult.Failed("the game process exited with code ${process.exitValue()} before it started")
                }
                Thread.sleep(100)
            }
            // At the timeout, a child that is still alive counts as started even without a ready
            // file.
            return if (process.isAlive) StartResult.Started
            else StartResult.Failed("the game process did not start")
        } finally {
            // Runs on every return path, so no ready file outlives this call; the name is unique,
            // so none would be reused anyway.
            ready.deleteIfExists()
        }
    }

    /**
     * Launcher flags come before gameArgs, with the optional relaunch and manifest flags only when
     * set.
     */
    fun runCommand(version: InstalledVersion, ready: Path, gameArgs: List<String>): List<String> =
        command +
            "${GameRunner.RUN_FLAG}${version.dir}" +
            "${GameRunner.READY_FLAG}$ready" +
            listOfNotNull(
                relaunch.takeIf { it.isNotEmpty() }?.let { "${Relaunch.FLAG}${Relaunch.encode(it)}" },
                manifestUrl?.let { "--manifest-url=$it" },
            ) +
            gameArgs

    companion object {
        const val TOOL_OPTIONS = "JAVA_TOOL_OPTIONS"

        /** Diagnostic flags every game JVM gets through `JAVA_TOOL_OPTIONS`. */
        val GAME_JVM_DIAGNOSTICS: List<String> =
            listOf("-XX:-OmitStackTraceInFastThrow", "-XX:-UseBASE64Intrinsics")

        /** The game-JVM `JAVA_TOOL_OPTIONS` value for a spawn: every [GAME_JVM_DIAGNOSTICS] flag
         * appended once to the existing option string (if not already present), keeping whatever
         * was already there. */
        fun gameToolOptions(existing: String?): String {
            // Null or blank input yields just the diagnostic flags.
            val have = existing?.trim().orEmpty()
            // Matching is by whole space-separated token. "-Xmx1g" becomes "-Xmx1g
            // -XX:-OmitStackTraceInFastThrow -XX:-UseBASE64Intrinsics", and feeding that back in
            // returns it unchanged.
            val missing = GAME_JVM_DIAGNOSTICS.filterNot { it in have.split(' ') }
            return (listOf(have).filter { it.isNotEmpty() } + missing).joinToString(" ")
        }

        /**
         * The packaged launcher's own executable: jpackage publishes it via `jpackage.app-path`, and an
         * AppImage via `$APPIMAGE`. Null when neither names an existing path.
         */
        fun resolveAppExecutable(
            appPath: String? = System.getProperty("jpackage.app-path"),
            appImage: String? = System.getenv("APPIMAGE"),
        ): Path? =
            appPath?.trim()?.takeIf { it.isNotEmpty() }?.let { runCatching { Paths.get(it) }.getOrNull() }
                ?.takeIf { it.exists() }
                ?: appImage?.trim()?.takeIf { it.isNotEmpty() }?.let { runCatching { Paths.get(it) }.getOrNull() }
                    ?.takeIf { it.exists() }

        /**
         * The command that starts this launcher again: its packaged executable if there is one,
         * otherwise the running java with its input arguments (minus debugger agent flags
         * `-agentlib`/`-javaagent`), classpath and main class.
         */
        fun launcherCommand(): List<String> {
            // A packaged executable is used on its own, with no JVM arguments or classpath.
            resolveAppExecutable()?.let { return listOf(it.toString()) }
            val javaHome = Paths.get(System.getProperty("java.home"))
            val windows = System.getProperty("os.name").orEmpty().startsWith("Windows")
            var exe = javaHome.resolve("bin").resolve(if (windows) "javaw.exe" else "java")
            // On Windows, javaw.exe is preferred because it opens no console window; java.exe is
            // used only when javaw.exe is absent.
            if (!exe.exists()) exe = javaHome.resolve("bin").resolve(if (windows) "java.exe" else "java")
            // Drop debugger agent flags so the agent is not attached to the child.
            val jvmArgs = runCatching { ManagementFactory.getRuntimeMXBean().inputArguments }
                .getOrDefault(emptyList())
                .filterNot { it.startsWith("-agentlib") || it.startsWith("-javaagent") }
            return listOf(exe.toString()) + jvmArgs + listOf(
                "-cp", System.getProperty("java.class.path"),
                "com.obnoria.launcher.LauncherKt",
            )
        }
    }
}
