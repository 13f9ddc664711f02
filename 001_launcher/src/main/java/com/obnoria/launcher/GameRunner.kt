package com.obnoria.launcher

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.URLClassLoader
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.PublicKey

/** Starts a verified version's game inside this (already running) launcher JVM. */
object GameRunner {
    /** The arg flag carrying the directory of the version to start. */
    const val RUN_FLAG = "--ns99-run="

    /**
     * The ready-marker flag: names a file that receives a one-line status once the version has
     * been checked, `ok` before the game starts or `fail <why>` when it is refused.
     */
    const val READY_FLAG = "--ns99-ready="

    /** The result code reported when a version cannot be started. */
    const val REFUSED = 3

    /**
     * Name of the parent folder that marks a user version. Both prepare and run compare the
     * version directory's parent against it.
     */
    private const val VERSIONS_FOLDER = "versions"

    /**
     * The shared lock this launcher keeps on the version directory it is running, held for the
     * whole run so the files are not deleted or replaced under the live classloader. Kept on the
     * runner so it stays referenced until the JVM exits.
     */
    @Volatile private var inUse: FileLock? = null

    /** A version turned into something runnable: its classloader and full Java class-path. */
    class Prepared(
        val version: InstalledVersion,
        val loader: URLClassLoader,
        val classpath: String,
    )

    /**
     * Verifies [dir] and builds a [URLClassLoader] for its game, parented to the platform loader
     * so the JDK is visible but the launcher is not. The full class-path is also returned so it
     * can be pushed to `java.class.path`.
     */
    fun prepare(dir: Path, keys: List<PublicKey>): Prepared {
        // A throwaway store: we only use it to verify, so its baseline root is irrelevant.
        val store = VersionStore(dir.parent ?: dir, bundledDir = null, keys)
        // A version inside a `versions` folder is a user version, anything else is bundled.
        val source = if (dir.parent?.fileName?.toString() == VERSIONS_FOLDER) {
            VersionSource.USER
        } else {
            VersionSource.BUNDLED
        }
        /**
         * A null from open means there is no valid signed manifest. It becomes an exception so run
         * reports the version as refused.
         */
        val version =
            store.open(dir, source) ?: throw UpdateException("$dir has no valid signed manifest")
        /**
         * With full set, every file's hash is checked before the game runs; any problem found
         * refuses the version.
         */
        store.problem(version, full = true)?.let {
            throw UpdateException("$dir: $it")
        }
        val jars = version.manifest.classpath.map { version.path(it) }
        return Prepared(
            version = version,
            loader =
                URLClassLoader(
                    "ns99-game",
                    jars.map { it.toUri().toURL() }.toTypedArray(),
                    ClassLoader.getPlatformClassLoader(),
                ),
            classpath = jars.joinToString(File.pathSeparator),
        )
    }

    /**
     * Runs the version at [dir] with [args] and returns its exit code, or `null` to keep the
     * current JVM running. [ready], when set, receives `ok` once the version has passed the
     * integrity check and is about to start, or `fail <why>` when it is refused. A version that
     * fails verification or has no entry point is logged and reported as [REFUSED].
     */
    fun run(dir: Path, ready: Path?, keys: List<PublicKey>, args: List<String>, log: (String) -> Unit): Int? {
        // Any failure here is logged, written to the ready marker and returned as REFUSED. No JVM
        // property, classloader or lock has been touched yet.
        val prepared =
            try {
                prepare(dir, keys)
            } catch (e: Exception) {
                log("refusing to start $dir: ${e.message}")
                signal(ready, "fail ${e.message}")
                return REFUSED
            }

        // getMethod finds only a public main(String[]). A missing class or method refuses the
        // version before any JVM state is changed.
        val main =
            try {
                prepared.loader
                    .loadClass(prepared.version.manifest.mainClass)
                    .getMethod("main", Array<String>::class.java)
            } catch (e: Exception) {
                log("no game entry point in ${prepared.version}: $e")
                // The game does not start, so its jars are let go again.
                prepared.loader.close()
                signal(ready, "fail no entry point")
                return REFUSED
            }

        // Only user versions take the in-use lock. Bundled versions run without it.
        if (dir.parent?.fileName?.toString() == VERSIONS_FOLDER) {
            inUse = holdInUse(dir)
        }

        // Adopt the version's class-path and identity for the JVM we are about to enter.
        System.setProperty("java.class.path", prepared.classpath)
        System.setProperty("ns99.launcher.version", LauncherConfig.LAUNCHER_VERSION.toString())
        // Code inside the game that resolves classes through the context loader then sees the
        // game's jars, not the launcher's.
        Thread.currentThread().contextClassLoader = prepared.loader

        log("starting ${prepared.version}")
        // Confirm that this version verified and is starting, before any blocking main() call.
        signal(ready, "ok")
        // The receiver is null, so main must be static. Exceptions thrown by main arrive wrapped
        // in InvocationTargetException. Other reflective failures propagate.
        return try {
            main.invoke(null, args.toTypedArray())
            // Game threads started by main may still be running after it returns.
            null // returned normally: keep this JVM alive
        } catch (e: InvocationTargetException) {
            val cause = e.cause ?: e
            cause.printStackTrace()
            1
        }
    }

    /**
     * Takes a shared lock on [dir] for the duration of the run, via a sentinel `.inuse` file.
     * If locking fails we simply proceed without the guard.
     */
    private fun holdInUse(dir: Path): FileLock? =
        try {
            // tryLock returns null when the lock is not granted, and a lock already held in this
            // JVM throws and becomes null; either way the channel is closed again. With the lock,
            // the channel stays open so the lock remains valid.
            FileChannel
                .open(
                    dir.resolve(".inuse"),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.READ,
                    StandardOpenOption.WRITE,
                ).let { channel ->
                    runCatching { channel.tryLock(0L, Long.MAX_VALUE, true) } // shared: coexists with other same-build runs
                        .getOrNull().also { if (it == null) channel.close() }
                }
        } catch (e: Exception) {
            null
        }

    /**
     * Writes the one-line status (`ok`, or `fail <why>`) to the ready marker, via a temp file
     * and a replacing move so a partial status is never read. A closed or unwritable marker must
     * not stop the game from running, so failures here are swallowed.
     */
    private fun signal(ready: Path?, text: String) {
        // With no marker requested, nothing is written.
        if (ready == null) return
        runCatching {
            // The status goes to a sibling named after the marker plus ".tmp" and is fully written
            // before it is moved over the marker.
            val tmp = ready.resolveSibling(ready.fileName.toString() + ".tmp")
            Files.writeString(tmp, text)
            VersionStore.moveReplacing(tmp, ready)
        }
    }
}
