package com.obnoria.launcher

import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.PublicKey
import kotlin.io.path.name

/**
 * Owns the on-disk layout of a launcher data directory:
 *
 * ```
 * data/
 *   versions/<folderName>/   verified installed versions
 *   staging/<folderName>/    downloads extracting or being checked
 *   downloads/<name>[.part]  downloaded archives
 *   state.json               the current and previous version and the blocked builds
 * ```
 *
 * A version becomes current only by writing its name to state.json, so a folder
 * that is interrupted mid-write is never selected, and deleting it is safe.
 */
class VersionStore(
    /** Everything the store writes lives under here. */
    val dataDir: Path,
    /** Folder of the copy shipped with the installation, or null when there is none. */
    val bundledDir: Path?,
    private val keys: List<PublicKey>,
    private val log: (String) -> Unit = {},
) {
    val versionsDir: Path = dataDir.resolve("versions")
    val stagingDir: Path = dataDir.resolve("staging")
    val downloadsDir: Path = dataDir.resolve("downloads")
    private val stateFile = dataDir.resolve("state.json")

    companion object {
        /** Marker file in a version folder; while it is locked the folder is in use and is not deleted. */
        const val IN_USE_FILE = ".inuse"

        /** Unfinished downloads carry this suffix; they are kept under their final name by [cleanup]. */
        const val PART_SUFFIX = ".part"

        /** Most blocked builds remembered in state.json. */
        private const val MAX_BLOCKED = 20

        /** Directory contents, or empty. Closes the stream so callers can delete as they go. */
        fun listChildren(dir: Path): List<Path> =
            if (Files.isDirectory(dir)) Files.list(dir).use { it.toList() } else emptyList()

        /** True if nothing at [path] remains. Never follows links: a symlink is removed, not its target. */
        fun deleteTree(path: Path): Boolean {
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return true
            // Children first, since only an empty directory can be deleted. If one of them fails,
            // deleting the parent fails too and false is returned.
            if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) listChildren(path).forEach(::deleteTree)
            return try {
                Files.deleteIfExists(path)
                true
            } catch (e: IOException) {
                false
            }
        }

        /** Replaces [to] with [from] atomically where the filesystem allows it, so state.json is never half written. */
        fun moveReplacing(from: Path, to: Path) {
            try {
                Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: AtomicMoveNotSupportedException) {
                // Without atomic moves, a reader can see the file while it is being replaced.
                Files.move(from, to, StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }

    fun readState(): LauncherState {
        if (!Files.exists(stateFile)) return LauncherState()
        return try {
            LauncherState.parse(Files.readString(stateFile))
        } catch (e: Exception) {
            // An unreadable state is treated like a missing one, so only the bundled copy remains
            // a candidate.
            log("state.json unreadable (${e.message}); starting from the installed copy")
            LauncherState()
        }
    }

    fun writeState(state: LauncherState) {
        Files.createDirectories(dataDir)
        // The temporary file sits next to state.json so the move stays on one filesystem.
        val tmp = dataDir.resolve("state.json.tmp")
        Files.writeString(tmp, state.toJson())
        moveReplacing(tmp, stateFile)
    }

    /** A version that is present and whose manifest signature verifies. Files are not checked here. */
    fun open(dir: Path, source: VersionSource): InstalledVersion? {
        if (!Files.isRegularFile(dir.resolve("manifest.json"))) return null
        return try {
            InstalledVersion(dir, SignedManifest.open(Files.readAllBytes(dir.resolve("manifest.json")), keys), source)
        } catch (e: Exception) {
            log("ignoring $dir: ${e.message}")
            null
        }
    }

    fun bundled(): InstalledVersion? = bundledDir?.let { open(it, VersionSource.BUNDLED) }

    /**
     * Why the version's files do not match its manifest, or null when they do.
     * Presence and sizes are always checked; hashes only when [full].
     * [onBytes] applies only to the hash.
     */
    fun problem(version: InstalledVersion, full: Boolean, onBytes: (Long) -> Unit = {}): String? {
        for (f in version.manifest.files) {
            val p = version.path(f)
            if (!Files.isRegularFile(p)) return "${f.path} is missing"
            if (Files.size(p) != f.size) return "${f.path} has the wrong size"
            // The hash is read only after the size matched, so a short file costs no hashing.
            if (full && Hashes.sha256(p, onBytes) != f.sha256) return "${f.path} does not match its hash"
        }
        return null
    }

    /**
     * Versions we could launch, newest build first, a user version before the bundled
     * one of the same build.
     *
     * Blocked builds are left out, unless every usable version is blocked, in which
     * case all of them are returned.
     */
    fun candidates(): List<InstalledVersion> {
        val state = readState()
        // current and previous can name the same folder; distinct keeps it from being listed
        // twice.
        val user = listOfNotNull(state.current, state.previous)
            .distinct()
            .mapNotNull { open(versionsDir.resolve(it), VersionSource.USER) }
        // Only presence and sizes are checked here, not hashes.
        val usable = (user + listOfNotNull(bundled()))
            .filter { v ->
                problem(v, full = false).also { p -> if (p != null) log("skipping $v: $p") } == null
            }
            .sortedWith(compareByDescending<InstalledVersion> { it.build }.thenBy { it.source.ordinal })

        val unblocked = usable.filter { it.build !in state.blocked }
        // If every usable build is blocked, they are all returned so there is still something to
        // start.
        return unblocked.ifEmpty { usable }
    }

    /**
     * Promotes a verified staging directory to versions/<folderName> and makes it current.
     * An existing folder with that name is kept only if it passes the full check.
     */
    fun install(staging: Path, verified: VerifiedManifest): InstalledVersion {
        Files.createDirectories(versionsDir)
        val target = versionsDir.resolve(verified.folderName)
        if (Files.exists(target)) {
            val existing = open(target, VersionSource.USER)
            if (existing != null && problem(existing, full = true) == null) {
                deleteTree(staging) // already installed, nothing to do
            } else {
                // The existing folder is unreadable or damaged: replace it with the staged copy.
                if (!deleteTree(target))
                    throw UpdateException("could not replace the damaged folder $target")
                moveReplacing(staging, target)
            }
        } else {
            moveReplacing(staging, target)
        }

        val state = readState()
        // The old current becomes previous, unless it is the version being installed. With current
        // a and previous b, installing c gives previous a, and installing a again keeps b.
        val previous = listOfNotNull(state.current, state.previous).firstOrNull { it != verified.folderName }
        writeState(LauncherState(current = verified.folderName, previous = previous, blocked = state.blocked))

        // Opened again from its final place, so the returned version reflects what is actually
        // there.
        return open(target, VersionSource.USER)
            ?: throw UpdateException("the new version did not verify after it was moved into place")
    }

    /**
     * Blocks the build of the first candidate and returns it, or null when there is
     * no candidate with a different build to fall back to.
     */
    fun rollback(): Int? {
        val candidates = candidates()
        val bad = candidates.firstOrNull() ?: return null
        // When every candidate shares one build, blocking it would leave nothing different to
        // start, so nothing is changed.
        if (candidates.none { it.build != bad.build }) return null
        val state = readState()
        // Keep only the newest blocked builds.
        val blocked = (state.blocked + bad.build).sorted().takeLast(MAX_BLOCKED).toSet()
        // Only a user version that is current moves previous up to current; a bundled or previous
        // version just gets its build blocked.
        writeState(
            if (bad.source == VersionSource.USER && bad.name == state.current)
                LauncherState(state.previous, null, blocked)
            else state.copy(blocked = blocked),
        )
        log("rolled back from $bad")
        return bad.build
    }

    /** Forgets a selected version whose folder turned out to be broken, and removes it unless in use. */
    fun discard(version: InstalledVersion) {
        val state = readState()
        // A version that is neither current nor previous is left alone, and is not deleted here.
        val next = when (version.name) {
            state.current -> LauncherState(state.previous, null, state.blocked)
            state.previous -> state.copy(previous = null)
            else -> return
        }
        writeState(next)
        if (!deleteUnlessInUse(version.dir)) log("could not remove ${version.dir} yet")
        log("discarded damaged $version")
    }

    /**
     * Removes version folders not named in state.json unless they are in use,
     * everything in staging, and downloads whose name is not in [keepDownloads].
     */
    fun cleanup(keepDownloads: Set<String> = emptySet()) {
        val state = readState()
        val keep = setOfNotNull(state.current, state.previous)
        for (dir in listChildren(versionsDir).filter { Files.isDirectory(it) && it.name !in keep }) {
            if (deleteUnlessInUse(dir)) log("removed old version ${dir.name}")
            else log("kept ${dir.name}: in use")
        }
        // Staging folders are deleted without checking the in-use marker.
        listChildren(stagingDir).forEach(::deleteTree)
        // A partial download is matched by the name it will have once complete.
        listChildren(downloadsDir)
            .filter { it.name.removeSuffix(PART_SUFFIX) !in keepDownloads }
            .forEach(::deleteTree)
    }

    /**
     * Deletes [dir] unless its [IN_USE_FILE] is locked elsewhere. Children are removed
     * while the lock is held, then the folder itself. True when nothing remains.
     */
    private fun deleteUnlessInUse(dir: Path): Boolean {
        try {
            // CREATE makes the marker when the folder has none, so an unused folder can still be
            // locked and removed.
            FileChannel.open(dir.resolve(IN_USE_FILE), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use {
                val lock = try {
                    // tryLock gives null when another process holds the lock; this JVM holding it
                    // throws instead, and both count as in use.
                    it.tryLock()
                } catch (e: OverlappingFileLockException) {
                    null
                } ?: return false
                try {
                    // The marker stays while its channel holds the lock; it goes with the folder
                    // in the deleteTree below, after the channel is closed.
                    listChildren(dir).filter { it.name != IN_USE_FILE }.forEach(::deleteTree)
                } finally {
                    lock.release()
                }
            }
        } catch (e: IOException) {
            return false
        }
        // Reached only after the lock was taken and released, so any leftover is removed without
        // checking again.
        return deleteTree(dir)
    }
}
