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
import java.nio.file.attribute.BasicFileAttributes
import java.security.PublicKey
import kotlin.io.path.name

/**
 * The filesystem side of version management.
 *
 * Layout (all under the launcher's data directory):
 * - `versions/<name>/` — installed versions; each holds a
 *   `manifest.json` and the files it describes
 * - `state.json` — which version is current, which was previous, and
 *   builds rolled back from
 * - `staging/` — scratch space for assembling downloads
 * - `downloads/` — `.part` files for resumable downloads
 *
 * Version folders are only deleted while nothing holds a lock on them.
 */
class VersionStore(
    /** The launcher data directory. */
    val dataDir: Path,
    /** Where the installer bundled the initial runtime, if anywhere. */
    val bundledDir: Path?,
    /** Public keys the manifests are verified against. */
    private val keys: List<PublicKey>,
    private val log: (String) -> Unit = {},
) {
    val versionsDir: Path = dataDir.resolve("versions")
    val stagingDir: Path = dataDir.resolve("staging")
    val downloadsDir: Path = dataDir.resolve("downloads")
    private val stateFile: Path = dataDir.resolve("state.json")

    /** Reads the state; a missing or unreadable file means nothing
     * is installed yet (the bundled copy is used as-is until the first update). */
    fun readState(): LauncherState {
        if (!Files.exists(stateFile)) return LauncherState()
        return try {
            LauncherState.parse(Files.readString(stateFile))
        } catch (e: Exception) {
            log("state.json unreadable (${e.message}); starting from the installed copy")
            LauncherState()
        }
    }

    fun writeState(state: LauncherState) {
        Files.createDirectories(dataDir)
        // Writing beside the target then moving it means a crash leaves either the old or the new
        // state.json, not a partial one.
        val tmp = dataDir.resolve("state.json.tmp")
        Files.writeString(tmp, state.toJson())
        moveReplacing(tmp, stateFile)
    }

    /**
     * Opens the version in `dir`, if its manifest verifies against the
     * launcher's public keys. Anything unreadable or unverifiable is simply "not
     * available" — signature failures never throw.
     */
    fun open(dir: Path, source: VersionSource): InstalledVersion? {
        val manifestFile = dir.resolve("manifest.json")
        // A folder without a manifest is skipped without a log line.
        if (!Files.isRegularFile(manifestFile)) return null
        return try {
            val bytes = Files.readAllBytes(manifestFile)
            InstalledVersion(dir, SignedManifest.open(bytes, keys), source)
        } catch (e: Exception) {
            log("ignoring $dir: ${e.message}")
            null
        }
    }

    /** The bundled initial runtime, if the install has one and it verifies. */
    fun bundled(): InstalledVersion? =
        bundledDir?.let { open(it, VersionSource.BUNDLED) }

    /**
     * Checks the version on disk against its OWN manifest: every file present,
     * exact size and, if [full], exact hash. Returns a message describing the
     * first problem, or `null` when the version is intact.
     */
    fun problem(
        version: InstalledVersion,
        full: Boolean,
        onBytes: (Long) -> Unit = {},
    ): String? {
        for (f in version.manifest.files) {
            val p = version.path(f)
            if (!Files.isRegularFile(p)) return "${f.path} is missing"
            if (Files.size(p) != f.size) return "${f.path} has the wrong size"
            // Sizes are compared before any hashing, so a truncated file fails without being read.
            if (full && Hashes.sha256(p, onBytes) != f.sha256) {
                return "${f.path} does not match its hash"
            }
        }
        return null
    }

    /**
     * All verifiably-intact versions, best first: highest build number,
     * user-installed preferred over bundled on a tie. Blocked builds are
     * excluded — unless that would leave nothing to run, in which case the
     * full list is used.
     *
     * Only cheap checks run here (structure and sizes), no hashing.
     */
    fun candidates(): List<InstalledVersion> {
        val state = readState()
        // distinct avoids opening and checking one folder twice when current equals previous.
        val installed = listOfNotNull(state.current, state.previous).distinct()
            .mapNotNull { open(versionsDir.resolve(it), VersionSource.USER) }
        val usable = (installed + listOfNotNull(bundled())).filter { v ->
            val problem = problem(v, full = false)
            if (problem != null) log("skipping $v: $problem")
            problem == null
        }.sortedWith(
            compareByDescending<InstalledVersion> { it.build }
                .thenBy { it.source.ordinal } // USER < BUNDLED
        )
        val notBlocked = usable.filter { it.build !in state.blocked }
        // When every usable build is blocked, blocked ones are returned rather than nothing.
        return notBlocked.ifEmpty { usable }
    }

    /**
     * Records [verified] (already moved into place at [folder]) as the current
     * version, keeping the previous-current around for rollback. Returns the
     * now-active version.
     */
    fun activate(folder: Path, verified: VerifiedManifest): InstalledVersion {
        val old = readState()
        val previous = when {
            // Previous becomes whichever of old current or old previous differs from the new
            // folder. With current=a, previous=b, activating b gives previous=a; re-activating a
            // leaves previous=b.
            old.current != null && old.current != verified.folderName -> old.current
            old.previous != null && old.previous != verified.folderName -> old.previous
            else -> null
        }
        val next = LauncherState(
            current = verified.folderName,
            previous = previous,
            blocked = old.blocked,
        )
        writeState(next)
        // The manifest is read back from the folder after the state is written.
        return open(folder, VersionSource.USER)
            ?: throw UpdateException("the new version did not verify after it was activated")
    }

    /**
     * Marks the best candidate as known-bad and returns the build blocked, or
     * `null` when there is no candidate or no other build to fall back to.
     * After this, [candidates] selects the next-best version.
     */
    fun rollback(): Int? {
        val versions = candidates()
        val bad = versions.firstOrNull() ?: return null
        // Another copy of the same build number does not count as something to fall back to.
        if (versions.none { it.build != bad.build }) return null

        val state = readState()
        // Keeps the MAX_BLOCKED highest build numbers. With builds 1..21 blocked, build 1 is
        // dropped.
        val blocked = (state.blocked + bad.build)
            .sorted()
            .takeLast(MAX_BLOCKED)
            .toSet()
        // Only a user current moves state; previous is cleared because it becomes current. A
        // bundled or non-current best is just blocked.
        val next = if (bad.source == VersionSource.USER && bad.name == state.current) {
            LauncherState(current = state.previous, previous = null, blocked = blocked)
        } else {
            state.copy(blocked = blocked)
        }
        writeState(next)
        log("rolled back from $bad")
        return bad.build
    }

    /**
     * Forgets a damaged version and removes its folder unless it is in use,
     * so the next launch does not trip over it again.
     */
    fun discard(version: InstalledVersion) {
        val state = readState()
        val next = when (version.name) {
            // Versions that are neither current nor previous return here: the state is not
            // rewritten and nothing is deleted.
            state.current -> LauncherState(current = state.previous, previous = null, blocked = state.blocked)
            state.previous -> state.copy(previous = null)
            else -> return
        }
        writeState(next)
        // State is written first, so it never names a folder that is being deleted.
        if (!deleteUnlessInUse(version.dir)) log("could not remove ${version.dir} yet")
        log("discarded damaged $version")
    }

    /**
     * Deletes the versions and scratch folders nothing needs anymore. Folders
     * still locked (the running game) are left for a later launch.
     *
     * - [keepDownloads] — download names (without the `.part` suffix) to keep.
     * - [keepFolders] — version folder names to keep besides the current and
     *   previous ones.
     */
    fun cleanup(keepDownloads: Set<String> = emptySet(), keepFolders: Set<String> = emptySet()) {
        val state = readState()
        val keep = setOfNotNull(state.current, state.previous) + keepFolders
        listChildren(versionsDir)
            .filter { Files.isDirectory(it) && it.name !in keep }
            .forEach { dir ->
                if (deleteUnlessInUse(dir)) log("removed old version ${dir.name}")
                else log("kept ${dir.name}: in use")
            }
        // Staging is always cleared completely.
        listChildren(stagingDir).forEach { deleteTree(it) }
        listChildren(downloadsDir)
            .filter { it.name.removeSuffix(PART_SUFFIX) !in keepDownloads }
            .forEach { deleteTree(it) }
    }

    /**
     * Removes a version folder only when no running game holds its lock.
     *
     * A folder whose [IN_USE_FILE] lock cannot be taken is treated as in use
     * and skipped. The marker is deleted last, only once everything else is gone.
     *
     * @return `true` when the folder was removed, `false` when left in place
     */
    private fun deleteUnlessInUse(dir: Path): Boolean {
        // A link or junction is only unlinked, never followed into its target.
        if (!isPlainDirectory(dir)) return deleteTree(dir)

        val marker = dir.resolve(IN_USE_FILE)
        try {
            // CREATE makes the marker if it is missing, so a folder without one can still be
            // locked and removed.
            FileChannel.open(marker, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
                val lock = try {
                    channel.tryLock()
                } catch (_: OverlappingFileLockException) {
                    null
                }
                // Returning from inside `use` still closes the channel, so nothing is deleted and
                // the marker stays.
                if (lock == null) return false
                try {
                    // The contents go while the lock is held, so a game cannot lock the folder
                    // halfway through. The marker is kept so the lock stays valid until released.
                    listChildren(dir).filter { it.name != IN_USE_FILE }.forEach(::deleteTree)
                } finally {
                    lock.release()
                }
            }
        } catch (_: IOException) {
            return false
        }
        // Runs only after the channel is closed. If the marker cannot be deleted, for example
        // because a game locked it in between, this returns false.
        return deleteTree(dir)
    }

    companion object {
        const val PART_SUFFIX = ".part"

        /** The lock file a running game keeps inside its own folder. */
        const val IN_USE_FILE = ".inuse"
        private const val MAX_BLOCKED = 20

        /** Direct children of `dir`; empty when missing. */
        fun listChildren(dir: Path): List<Path> =
            if (Files.isDirectory(dir)) Files.list(dir).use { it.toList() } else emptyList()

        /**
         * A directory that is a real directory and is not a link or junction; deleting
         * through one would reach its target.
         */
        fun isPlainDirectory(path: Path): Boolean = try {
            val attributes = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
            attributes.isDirectory && !attributes.isOther && !attributes.isSymbolicLink
        } catch (_: IOException) {
            // When attributes cannot be read, deleteTree does not recurse and only tries to delete
            // the entry itself.
            false
        }

        /** Deletes `path` and everything under it. Returns false if the entry itself could not be deleted. */
        fun deleteTree(path: Path): Boolean {
            // NOFOLLOW_LINKS lets a dangling link count as present so it is still removed.
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return true // already gone
            if (isPlainDirectory(path)) {
                // Only plain directories are descended into, never a link's target.
                listChildren(path).forEach { deleteTree(it) }
            }
            // Deletes the entry itself: a file, or a junction (unlinking it, never its target).
            return try {
                Files.deleteIfExists(path)
                true
            } catch (_: IOException) {
                false
            }
        }

        /** Moves [from] over [to], atomically when the filesystem allows it. */
        fun moveReplacing(from: Path, to: Path) {
            try {
                // Filesystems without atomic moves get a plain replacing move instead.
                Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(from, to, StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }
}
