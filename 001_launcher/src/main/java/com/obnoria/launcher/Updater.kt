package com.obnoria.launcher

import java.io.IOException
import java.net.URI
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.PublicKey
import java.util.concurrent.atomic.AtomicLong

/**
 * The update engine behind Play.
 *
 *  - The manifest must carry a signature from a trusted key; without one,
 *    nothing is trusted and nothing is downloaded.
 *  - A new build is assembled file by file. A file whose hash appears in an
 *    already installed version is copied locally instead of downloaded.
 *  - Downloads can be skipped by the player, and a partial download is
 *    counted as progress on the next start.
 *  - A build that was rolled back on this PC is not offered again.
 *
 * The result tells the caller whether to launch the new build, keep the
 * installed one, or fail visibly.
 */
class Updater(
    private val store: VersionStore,
    private val manifestUri: URI?,
    private val keys: List<PublicKey>,
    private val downloader: Downloader = Downloader(),
    private val progress: Progress = Progress.NONE,
    private val log: (String) -> Unit = {}
) {
    fun run(): UpdateResult {
        // Builds without an update address or key keep the installed build.
        val uri = manifestUri
            ?: return UpdateResult.Skipped("this build has no update address")
        if (keys.isEmpty()) {
            return UpdateResult.Skipped("this build has no update key")
        }
        Files.createDirectories(store.dataDir)
        val lockFile = store.dataDir.resolve(LOCK_FILE)
        FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { lock ->
            // Only one launcher process may update at a time.
            val held = try {
                // tryLock returns null when another process holds the lock. It throws
                // OverlappingFileLockException when this JVM already holds it. Both cases mean an
                // update is already running.
                lock.tryLock()
            } catch (e: OverlappingFileLockException) {
                null
            }
            if (held == null) {
                return UpdateResult.Skipped("another New School 99 launcher is updating")
            }
            return try {
                // Skipping is only offered when an installed build can run instead.
                progress.allowSkip(store.candidates().isNotEmpty())
                runLocked(uri)
            } finally {
                // Runs on every exit, including exceptions, so the skip control is never left
                // offered after the update ends.
                progress.allowSkip(false)
                // Released explicitly before use closes the channel; the lock file itself stays on
                // disk.
                held.release()
            }
        }
    }

    private fun runLocked(uri: URI): UpdateResult {
        progress.status("Checking for updates")
        progress.fraction(null)

        // 1. Fetch and verify the manifest.
        val envelope: ByteArray
        try {
            envelope = downloader.fetch(uri, MAX_MANIFEST_BYTES, progress::skipRequested)
        } catch (e: CancelledException) {
            return UpdateResult.Skipped("update check skipped by the player")
        } catch (e: IOException) {
            // An unreachable server keeps the installed build. Only an UpdateException is reported
            // as a failure.
            return UpdateResult.Skipped("could not reach the update server (${e.message ?: e.javaClass.simpleName})")
        } catch (e: UpdateException) {
            return UpdateResult.Failed(e.message ?: "")
        }
        val offered = try {
            SignedManifest.open(envelope, keys)
        } catch (e: UpdateException) {
            return UpdateResult.Failed(e.message ?: "")
        }
        log("server offers build ${offered.manifest.build} (${offered.manifest.version}), signed by key ${offered.keyId}")

        val installed = store.readState()
        val current = store.candidates().firstOrNull()

        // 2. Decide what runs.
        if (installed.blocked.contains(offered.manifest.build)) {
            return UpdateResult.Skipped(
                "build ${offered.manifest.build} was rolled back on this PC; waiting for a newer one"
            )
        }
        // Older builds are never installed over a newer one.
        if (current != null && offered.manifest.build < current.build) {
            return UpdateResult.Skipped(
                "the server offers build ${offered.manifest.build}, older than the installed ${current.build}"
            )
        }
        if (current != null && offered.manifest.build == current.build) {
            // Compares the set of path and hash pairs, so file order in the manifest does not
            // matter.
            return if (sameGame(current.manifest, offered.manifest)) {
                UpdateResult.UpToDate(current.build)
            } else {
                UpdateResult.Skipped(
                    "the server's build ${offered.manifest.build} differs from the installed build with the same number"
                )
            }
        }

        // 3. A build that needs a newer launcher cannot be started by this one.
        if (offered.manifest.minLauncher > LauncherConfig.LAUNCHER_VERSION) {
            return UpdateResult.Skipped(
                "build ${offered.manifest.build} needs a newer launcher: download the installer again from game-portal.example",
                launcherTooOld = true
            )
        }

        // 4. Clean up everything the offered build does not need.
        store.cleanup(offered.manifest.files.map { it.sha256 }.toSet())

        // 5. Assemble the new version in staging, carry over everything
        //    trustworthy by hash, download the rest, and install the result.
        val staging = store.stagingDir.resolve("${offered.folderName}-${System.nanoTime()}")
        return try {
            assemble(staging, offered, uri)
            val activated = store.install(staging, offered)
            store.cleanup()
            UpdateResult.Updated(activated)
        } catch (e: CancelledException) {
            UpdateResult.Skipped("update skipped by the player; it continues on the next start")
        } catch (e: UpdateException) {
            UpdateResult.Failed(e.message ?: "")
        } catch (e: IOException) {
            UpdateResult.Failed("the download broke off (${e.message ?: e.javaClass.simpleName}); it resumes on the next start")
        } finally {
            // Staging is deleted on every outcome. Partial downloads live in downloadsDir and
            // survive for the next start.
            VersionStore.deleteTree(staging)
        }
    }

    private fun assemble(staging: Path, offered: VerifiedManifest, uri: URI) {
        val needed = offered.manifest
        val localSources = HashMap<String, MutableList<Pair<Path, Boolean>>>()
        for (version in store.candidates()) {
            for (file in version.manifest.files) {
                // Files of user versions may be hard-linked; bundled ones are copied.
                localSources.getOrPut(file.sha256) { ArrayList() }
                    .add(version.path(file) to (version.source == VersionSource.USER))
            }
        }
        // distinctBy counts a hash shared by several paths only once, because it is downloaded
        // once.
        val toDownload = needed.files
            .filterNot { localSources.containsKey(it.sha256) }
            .distinctBy { it.sha256 }
        val totalBytes = AtomicLong(toDownload.sumOf { it.size })
        // Starts at the bytes already held in .part files, so a resumed download keeps its
        // progress. For example, 40 MB of 100 MB gives a bar that starts at 0.4.
        val doneBytes = AtomicLong(toDownload.sumOf { partSize(it) })
        Files.createDirectories(staging)

        progress.status(
            if (toDownload.isEmpty()) "Updating New School 99"
            else "Downloading the New School 99 update"
        )
        val placed = HashMap<String, Path>()
        for (file in needed.files) {
            if (progress.skipRequested()) throw CancelledException()
            // Manifest paths always use '/', which is mapped to the platform separator.
            val destination = staging.resolve(file.path.replace('/', staging.fileSystem.separator.first()))
            Files.createDirectories(destination.parent)

            // The same hash already placed at another path in this staging folder is linked or
            // copied from there instead of being fetched twice.
            val already = placed[file.sha256]
            if (already != null) {
                copy(already, destination, hardLinkable = true)
            } else {
                // any stops at the first source that matches, so later copies are neither hashed
                // nor copied.
                val reused = localSources[file.sha256].orEmpty().any { (path, linkable) ->
                    reuse(path, file, destination, linkable)
                }
                if (!reused) {
                    // A local copy that could not be reused is downloaded after all.
                    if (localSources.containsKey(file.sha256)) {
                        totalBytes.addAndGet(file.size)
                    }
                    progress.detail("${file.path.substringAfterLast('/')} (${mb(file.size)})")
                    // The part file is named by hash, so the next start resumes the same download
                    // whatever path the file has.
                    val partial = store.downloadsDir.resolve("${file.sha256}.part")
                    downloader.download(
                        uri.resolve("files/${file.sha256}"),
                        partial,
                        file,
                        cancelled = progress::skipRequested
                    ) { delta ->
                        val downloaded = doneBytes.addAndGet(delta)
                        val total = totalBytes.get()
                        // A total of zero leaves the bar indeterminate instead of dividing by
                        // zero.
                        progress.fraction(if (total > 0) downloaded.toDouble() / total else null)
                        progress.detail("${mb(downloaded)} of ${mb(total)}")
                    }
                    VersionStore.moveReplacing(partial, destination)
                }
            }
            placed[file.sha256] = destination
        }

        // The signed envelope is stored with the version, not the parsed manifest.
        Files.write(staging.resolve("manifest.json"), offered.envelope)
        val problem = store.problem(InstalledVersion(staging, offered, VersionSource.USER), full = false)
        if (problem != null) {
            // Final check of the assembled version.
            throw UpdateException("the assembled update is incomplete: $problem")
        }
        progress.fraction(1.0)
        log("assembled build ${needed.build}: ${toDownload.size} file(s) downloaded, ${needed.files.size - toDownload.size} reused")
    }

    /** Copies a trustworthy local file into place if (and only if) it matches. */
    private fun reuse(source: Path, file: ManifestFile, destination: Path, hardLinkable: Boolean): Boolean {
        // The size check runs first because it is cheap; only files of the right size are hashed.
        if (!Files.isRegularFile(source) || Files.size(source) != file.size) return false
        if (Hashes.sha256(source) != file.sha256) {
            log("not reusing $source: it no longer matches its hash")
            return false
        }
        copy(source, destination, hardLinkable)
        return true
    }

    private fun copy(source: Path, destination: Path, hardLinkable: Boolean) {
        // Cleared first because createLink fails when the destination exists.
        Files.deleteIfExists(destination)
        if (hardLinkable) {
            try {
                Files.createLink(destination, source)
                return
            } catch (e: Exception) {
                // Fall back to a real copy.
                log("hard link failed (${e.message}); copying ${destination.fileName}")
            }
        }
        Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING)
    }

    /** Counts partial progress from a previous run so the bar does not jump back. */
    private fun partSize(file: ManifestFile): Long {
        val partial = store.downloadsDir.resolve("${file.sha256}.part")
        // minOf caps an oversized part at the file size, so progress cannot pass the total.
        return if (Files.isRegularFile(partial)) minOf(Files.size(partial), file.size) else 0L
    }

    companion object {
        /**
         * 4 MiB.
         */
        private const val MAX_MANIFEST_BYTES = 4 * 1024 * 1024
        const val LOCK_FILE = "update.lock"

        /** Does the offered build run exactly the installed game? */
        fun sameGame(a: UpdateManifest, b: UpdateManifest): Boolean =
            a.mainClass == b.mainClass &&
                a.classpath == b.classpath &&
                a.files.map { it.path to it.sha256 }.toSet() ==
                b.files.map { it.path to it.sha256 }.toSet()

        /**
         * 1,048,576 bytes is one MiB, so 1,572,864 bytes gives "1.5 MB". The decimal separator
         * follows the default locale.
         */
        fun mb(bytes: Long): String = "%.1f MB".format(bytes / 1_048_576.0)
    }
}
