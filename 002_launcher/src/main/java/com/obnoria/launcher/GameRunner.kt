package com.obnoria.launcher

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.URI
import java.net.URLClassLoader
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.PublicKey

/**
 * Loads an installed game version into the current JVM and starts it, fully verified first.
 */
object GameRunner {
    /** Command line flag naming the version dir to run. */
    const val RUN_FLAG = "--ns99-run="

    /** Command line flag naming the file that receives "ok" or "fail ..." once the start was decided. */
    const val READY_FLAG = "--ns99-ready="

    /** Returned by [run] when the game could not be started at all. */
    const val REFUSED = 3

    private const val VERSIONS_FOLDER = "versions"

    class Prepared(
        val version: InstalledVersion,
        val loader: URLClassLoader,
        /** The class path jars joined with [File.pathSeparator], as set in the class path system property. */
        val classpath: String,
        /**
         * The class path jars in class path order, and handles holding them open; see [LaunchHandle].
         */
        val jars: List<Path> = emptyList(),
        val held: Array<FileChannel?> = emptyArray(),
    )

    /**
     * Opens the version in [dir], holds its jars, verifies it against [keys] including file hashes, and builds a
     * class loader over its class path. The held jars are released again if verification fails.
     */
    fun prepare(
        dir: Path,
        keys: List<PublicKey>,
    ): Prepared {
        val store = VersionStore(dir.parent ?: dir, null, keys)
        /**
         * Only a dir directly inside a folder named "versions" counts as a user version. Anything
         * else, including a dir with no parent, is bundled.
         */
        val source = if (dir.parent?.fileName?.toString() == VERSIONS_FOLDER) VersionSource.USER else VersionSource.BUNDLED
        val version = store.open(dir, source) ?: throw UpdateException("$dir has no valid signed manifest")
        val jars = version.manifest.classpath.map(version::path)
        /**
         * The jars are held before the hash check so that, where the sharing options apply, the
         * checked files cannot be rewritten before the loader reads them.
         */
        val held = LaunchHandle.hold(jars)
        try {
            // On any failure the handles are released and the error is rethrown. On success they
            // pass to the caller through [Prepared].
            store.problem(version, full = true)?.let { throw UpdateException("$dir: $it") }
        } catch (t: Throwable) {
            LaunchHandle.release(held)
            throw t
        }
        /**
         * The parent is the platform loader, so game classes never resolve against the launcher's
         * own class path.
         */
        return Prepared(
            version = version,
            loader = URLClassLoader("ns99-game", jars.map { it.toUri().toURL() }.toTypedArray(), ClassLoader.getPlatformClassLoader()),
            classpath = jars.joinToString(File.pathSeparator),
            jars = jars,
            held = held,
        )
    }

    /**
     * Runs the game's main on the calling thread. Returns null once it returned normally, 1 when it threw, and
     * [REFUSED] when the game could not be started.
     */
    fun run(
        dir: Path,
        ready: Path?,
        keys: List<PublicKey>,
        args: List<String>,
        relaunch: String? = null,
        manifestUrl: URI? = null,
        log: (String) -> Unit,
    ): Int? {
        // Every refusal still writes "fail ..." to [ready], so whoever waits on it gets an answer.
        val prepared =
            try {
                prepare(dir, keys)
            } catch (e: Exception) {
                log("refusing to start $dir: ${e.message}")
                signal(ready, "fail ${e.message}")
                return REFUSED
            }
        val main =
            try {
                prepared.loader
                    .loadClass(prepared.version.manifest.mainClass)
                    .getMethod("main", Array<String>::class.java)
            } catch (e: Exception) {
                log("no game entry point in ${prepared.version}: $e")
                // The game does not start, so its jars are let go again.
                LaunchHandle.release(prepared.held)
                prepared.loader.close()
                signal(ready, "fail no entry point")
                return REFUSED
            }
        // Only user versions get the in-use marker.
        if (dir.parent?.fileName?.toString() == VERSIONS_FOLDER) guard = holdInUse(dir)
        // The handles and properties are set before "ok" and before main, so the game sees them
        // from its first instruction.
        LaunchHandle.jars = prepared.jars.map { it.toAbsolutePath().toString() }.toTypedArray()
        LaunchHandle.channels = prepared.held
        LaunchHandle.loader = prepared.loader
        System.setProperty("java.class.path", prepared.classpath)
        System.setProperty("ns99.launcher.version", LauncherConfig.LAUNCHER_VERSION.toString())
        relaunch?.takeIf { it.isNotBlank() }?.let { System.setProperty(Relaunch.PROPERTY, it) }
        manifestUrl?.let { System.setProperty(Relaunch.MANIFEST_PROPERTY, it.toString()) }
        Thread.currentThread().contextClassLoader = prepared.loader
        log("starting ${prepared.version}")
        signal(ready, "ok")
        // Only exceptions thrown by main itself map to 1. Any other reflection failure propagates.
        return try {
            main.invoke(null, args.toTypedArray())
            null
        } catch (e: InvocationTargetException) {
            (e.cause ?: e).printStackTrace()
            1
        }
    }

    /** Shared lock on the running user version's in-use marker; null until [run] took it. */
    @Volatile
    private var guard: FileLock? = null

    /**
     * The lock covers the whole file and is shared. This gives null when another holder's lock
     * conflicts or anything fails, and the game still runs.
     */
    private fun holdInUse(dir: Path): FileLock? =
        try {
            val channel =
                FileChannel.open(
                    dir.resolve(".inuse"),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.READ,
                    StandardOpenOption.WRITE,
                )
            // Shared: several running games may hold it at once. Without the lock the channel is
            // closed again.
            runCatching { channel.tryLock(0, Long.MAX_VALUE, true) }.getOrNull().also { if (it == null) channel.close() }
        } catch (e: Exception) {
            null
        }

    private fun signal(
        ready: Path?,
        text: String,
    ) {
        // Writing to a sibling temp file and then moving it means a reader never sees partial
        // text. Failures are ignored so signalling cannot stop the start.
        if (ready == null) return
        runCatching {
            val tmp = ready.resolveSibling("${ready.fileName}.tmp")
            Files.writeString(tmp, text)
            VersionStore.moveReplacing(tmp, ready)
        }
    }
}
