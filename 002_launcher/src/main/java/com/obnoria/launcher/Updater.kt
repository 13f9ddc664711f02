package com.obnoria.launcher

import com.obnoria.launcher.UpdateResult.Failed
import com.obnoria.launcher.UpdateResult.Skipped
import com.obnoria.launcher.UpdateResult.UpToDate
import com.obnoria.launcher.UpdateResult.Updated
import com.obnoria.launcher.VersionStore.Companion.deleteTree
import java.io.IOException
import java.net.URI
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.WRITE
import java.security.PublicKey
import java.util.concurrent.atomic.AtomicLong

/**
 * Makes the installed version match what the server signed.
 */
class Updater(
    private val store: VersionStore,
    private val manifestUri: URI?,
    private val keys: List<PublicKey>,
    private val downloader: Downloader = Downloader(),
    private val progress: Progress = Progress.NONE,
    private val log: (String) -> Unit = {},
) {
    companion object {
        const val LOCK_FILE = "update.lock"
        const val STATE_FILE = "state.json"
        const val UNREACHABLE_PREFIX = "could not reach the update server"

        /** The game itself is unchanged; only metadata (build number) may differ. */
        fun sameGame(a: UpdateManifest, b: UpdateManifest): Boolean =
            a.mainClass == b.mainClass &&
                a.classpath == b.classpath &&
                a.files.map { it.path to it.sha256 }.toSet() ==
                b.files.map { it.path to it.sha256 }.toSet()

        /** Pauses between consecutive tries for one file. */
        val RETRY_DELAYS_MILLIS = listOf(500L, 1000L, 2000L, 4000L, 8000L, 8000L)

        /** Download tries for one file, the first one included. */
        const val DOWNLOAD_TRIES = 4

        /** Base pause between resume tries, multiplied by the number of the wait. */
        const val RETRY_PAUSE_MILLIS = 1500L

        /**
         * The value is divided by 1,048,576, so 1,572,864 bytes gives "1.5 MB". String.format uses
         * the default locale, so the decimal mark can differ between systems.
         */
        fun mb(bytes: Long): String = "%.1f MB".format(bytes / 1_048_576.0)
    }

    /** Base pause between download resume tries. */
    internal var retryPauseMillis: Long = RETRY_PAUSE_MILLIS

    /** Pauses between consecutive tries for one file. */
    internal var retryDelaysMillis: List<Long> = RETRY_DELAYS_MILLIS

    /** Hard-link creation from source to destination. */
    internal var linkFile: (Path, Path) -> Unit =
        { src, dest -> Files.createLink(dest, src) }

    /** Copy fallback when linking fails. */
    internal var copyFile: (Path, Path) -> Unit =
        { src, dest -> Files.copy(src, dest, REPLACE_EXISTING) }

    /** Hook called after [place] has put a file in place. */
    internal var afterPlace: (Path) -> Unit = {}

    /** Hook called right after a download. */
    internal var afterDownload: (Path) -> Unit = {}

    fun run(): UpdateResult {
        if (manifestUri == null) return Skipped("this build has no update address")
        if (keys.isEmpty()) return Skipped("this build has no update key")
        // The lock file is opened with CREATE only, which does not make parent folders, so the
        // data folder has to exist first.
        Files.createDirectories(store.dataDir)
        // One launcher updates at a time; a second instance keeps playing with what is installed.
        FileChannel.open(
            store.dataDir.resolve(LOCK_FILE), CREATE, WRITE,
        ).use { channel ->
            val lock = try {
                // tryLock returns null rather than waiting when another process holds the lock, so
                // a second launcher never blocks here.
                channel.tryLock()
            } catch (_: OverlappingFileLockException) {
                null // another launcher instance in this JVM holds it
            }
            if (lock == null) {
                return Skipped(
                    "another New School 99 launcher is updating", retryable = true,
                )
            }
            try {
                // Skipping is offered only when an installed build exists to fall back on. The
                // finally block withdraws it again on every exit path.
                progress.allowSkip(store.candidates().isNotEmpty())
                return runLocked(manifestUri)
            } finally {
                progress.allowSkip(false)
                lock.release()
            }
        }
    }

    private fun runLocked(manifestUri: URI): UpdateResult {
        progress.status("Checking for updates")
        progress.fraction(null)

        val envelope = try {
            // The manifest is capped at 4 MiB (4,194,304 bytes). The skip check is passed so a
            // player can cancel a slow fetch.
            downloader.fetch(manifestUri, maxBytes = SignedManifest.MAX_BYTES, cancelled = progress::skipRequested)
        } catch (_: CancelledException) {
            return Skipped("update check skipped by the player")
        } catch (e: IOException) {
            // An unreachable server is self-healing and its message starts with
            // UNREACHABLE_PREFIX. An UpdateException from the fetch is a hard failure instead.
            return Skipped(
                "$UNREACHABLE_PREFIX (${e.message ?: e.javaClass.simpleName})",
                retryable = true,
            )
        } catch (e: UpdateException) {
            return Failed(e.message.orEmpty())
        }

        val verified = try {
            SignedManifest.open(envelope, keys)
        } catch (e: UpdateException) {
            return Failed(e.message.orEmpty())
        }
        val target = verified.manifest
        log("server offers build ${target.build} (${target.version}), signed by key ${verified.keyId}")

        val state = store.readState()
        val current = store.candidates().firstOrNull()

        when {
            // A blocked build is refused before any number comparison, so a rolled-back build is
            // never reinstalled even when it is newer.
            target.build in state.blocked ->
                return Skipped("build ${target.build} was rolled back on this PC; waiting for a newer one")
            current != null && target.build < current.build ->
                return Skipped("the server offers build ${target.build}, older than the installed ${current.build}")
            current != null && target.build == current.build -> {
                // Same number, different content is a publication mix-up, not an update.
                return if (sameGame(current.manifest, target)) UpToDate(current.build)
                else Skipped("the server's build ${target.build} differs from the installed build with the same number")
            }
        }
        // This check runs before the cleanup below, so skipping for an old launcher removes
        // nothing from disk.
        if (target.minLauncher > LauncherConfig.LAUNCHER_VERSION) {
            return Skipped(
                "build ${target.build} needs a newer launcher: download the installer again from launcher.example",
                launcherTooOld = true,
            )
        }

        // Clean up while keeping the target's files and its folder.
        store.cleanup(keepDownloads = target.files.map { it.sha256 }.toSet(), keepFolders = setOf(verified.folderName))

        // Catch clauses match in order, so a type that extends one listed further down must stay
        // above it.
        val targetFolder = store.versionsDir.resolve(verified.folderName)
        return try {
            assemble(targetFolder, verified, manifestUri)
            // Activation failures are retried and, once the retries run out, are reported as a
            // blocked STATE_FILE.
            val installed = withRetries(target.build, STATE_FILE) {
                store.activate(targetFolder, verified)
            }
            // The second cleanup runs with default arguments, only after the new build is active.
            store.cleanup()
            Updated(installed)
        } catch (_: CancelledException) {
            Skipped("update skipped by the player; it continues on the next start")
        } catch (e: DamagedFileException) {
            // A damaged file discards the whole folder. Its part is kept only when its size and
            // SHA-256 both still match, so the next start can reuse it without downloading again.
            deleteTree(targetFolder)
            // Keep the download when it still matches its size and hash.
            val part = partOf(e.file)
            val partVerified = try {
                Files.isRegularFile(part) && Files.size(part) == e.file.size &&
                    Hashes.sha256(part) == e.file.sha256
            } catch (_: IOException) {
                false
            }
            if (!partVerified) deleteTree(part)
            log(
                "build ${target.build}: ${e.message}; " +
                    if (partVerified) "its download is intact and kept" else "its download is discarded",
            )
            val fileName = e.file.path.substringAfterLast('/')
            Failed(
                "Build ${target.build} could not be finished: $fileName was removed or changed " +
                    "right after it was saved, most likely by antivirus.",
                "Open Windows Security > Virus & threat protection > Protection history, pick the New School 99 " +
                    "item and choose Allow on device. Add %LOCALAPPDATA%\\NewSchool99 as an exclusion " +
                    "(Manage settings > Add or remove exclusions), then Retry.",
            )
        } catch (e: UpdateException) {
            deleteTree(targetFolder)
            Failed(e.message.orEmpty())
        } catch (e: FileBlockedException) {
            // Keep the download for the next start.
            log("build ${target.build} kept for the next start: ${e.message}")
            Failed(
                "${e.file.substringAfterLast('/')} is locked by another program (most likely " +
                    "antivirus), so build ${target.build} can't be put in place. The download is kept.",
                "Fix: add an exclusion in Windows Security > Virus & threat protection > Manage settings > " +
                    "Add or remove exclusions > Add an exclusion > Folder: %LOCALAPPDATA%\\NewSchool99 " +
                    "(may need an administrator). Or restart the PC. Then Retry.",
            )
        } catch (e: DownloadBrokeOffException) {
            // The part file keeps what arrived; the next start resumes from it.
            log("build ${target.build} kept for the next start: the download broke off (${e.message})")
            Failed(
                "The download stopped before it finished (${e.message ?: e.javaClass.simpleName}).",
                "What arrived is kept. Check your internet, VPN or firewall, then Retry. Still stuck? Get help.",
            )
        } catch (e: IOException) {
            // The download is kept for the next start.
            log("build ${target.build} kept for the next start: ${e.javaClass.name}: ${e.message}")
            Failed(
                "Build ${target.build} could not be finished (${e.javaClass.simpleName}" +
                    ": ${e.message}).",
                "What arrived is kept. Retry, or restart the PC. Still stuck? Get help.",
            )
        }
    }

    /**
     * Runs [block], retrying on [IOException] after the pauses of [retryDelaysMillis]; when the
     * last try fails too, the file counts as blocked.
     */
    private fun <T> withRetries(build: Int, file: String, block: () -> T): T {
        var attempt = 0
        while (true) {
            if (progress.skipRequested()) throw CancelledException()
            try {
                return block()
            } catch (e: IOException) {
                attempt++
                log(
                    "build $build: $file try $attempt of ${retryDelaysMillis.size + 1} failed: " +
                        "${e.javaClass.name}: ${e.message}",
                )
                // The default six delays allow seven tries in total, with pauses of 500, 1000,
                // 2000, 4000, 8000 and 8000 ms (23.5 s). After the seventh failure the file counts
                // as blocked.
                if (attempt > retryDelaysMillis.size) throw FileBlockedException(file, e)
                progress.status("${file.substringAfterLast('/')} is in use by another program: retrying")
                progress.detail("try ${attempt + 1} of ${retryDelaysMillis.size + 1}")
                // attempt is already incremented here, so the first failure waits
                // retryDelaysMillis[0].
                sleepUnlessSkipped(retryDelaysMillis[attempt - 1])
            }
        }
    }

    /**
     * Downloads [file] into [part], resuming after a failure up to [DOWNLOAD_TRIES] tries in
     * total, with growing pauses in between.
     */
    private fun downloadWithRetries(
        uri: URI,
        part: Path,
        file: ManifestFile,
        onBytes: (Long) -> Unit,
    ) {
        var attempt = 1
        while (true) {
            try {
                downloader.download(uri, part, file, progress::skipRequested, onBytes)
                // A resumed try has overwritten the status with the interruption message, so it is
                // put back here.
                if (attempt > 1) progress.status("Downloading the New School 99 update")
                return
            } catch (e: IOException) {
                // A skip request ends resuming at once and rethrows the error. With DOWNLOAD_TRIES
                // = 4 the pauses before tries 2, 3 and 4 are 1500, 3000 and 4500 ms.
                if (attempt < DOWNLOAD_TRIES && !progress.skipRequested()) {
                    log(
                        "download of ${file.path} broke off (${e.message ?: e.javaClass.simpleName})" +
                            "; resuming, try ${attempt + 1} of $DOWNLOAD_TRIES",
                    )
                    attempt++
                    progress.status(
                        "Connection interrupted: resuming the download (try $attempt of $DOWNLOAD_TRIES)",
                    )
                    sleepUnlessSkipped(retryPauseMillis * (attempt - 1L))
                    continue
                }
                throw e
            }
        }
    }

    /** Retry pauses stay cancellable, like everything else inside a run. */
    private fun sleepUnlessSkipped(millis: Long) {
        // The deadline uses nanoTime, which is monotonic, so wall-clock changes cannot stretch or
        // shorten the pause.
        val until = System.nanoTime() + millis * 1_000_000
        while (System.nanoTime() < until) {
            if (progress.skipRequested()) break
            // Sleeping at most 100 ms between checks keeps a skip request answered within about
            // 0.1 s. A pause of 0 ms skips the loop entirely.
            Thread.sleep(minOf(100, millis))
        }
    }

    /** Places one verified file at [dest]; false means the source does not check out. */
    private fun reuse(build: Int, src: Path, file: ManifestFile, dest: Path, link: Boolean): Boolean {
        val sound = try {
            when {
                // The size is compared before hashing so that a wrong-sized file is rejected
                // without reading it.
                !Files.isRegularFile(src) || Files.size(src) != file.size -> false
                Hashes.sha256(src) != file.sha256 -> {
                    log("not reusing $src: it no longer matches its hash")
                    false
                }
                else -> true
            }
        } catch (e: IOException) {
            log("not reusing $src: ${e.javaClass.name}: ${e.message}")
            false
        }
        if (!sound) return false
        place(build, file, src, dest, link)
        return true
    }

    /** Hard link where allowed and possible, copy otherwise; a copy is read back and hashed. */
    private fun place(build: Int, file: ManifestFile, src: Path, dest: Path, link: Boolean) {
        if (!Files.isRegularFile(src)) {
            throw DamagedFileException(file, "was removed right after it was saved")
        }
        // When link is false the short-circuit skips deleting and linking entirely and goes
        // straight to the copy.
        val linked = link && try {
            // createLink fails when the destination already exists, so any leftover file is
            // removed first.
            Files.deleteIfExists(dest)
            linkFile(src, dest)
            true
        } catch (e: Exception) {
            log("build $build: hard link of ${file.path} failed (${e.javaClass.name}: ${e.message}); copying it instead")
            false
        }
        if (linked) {
            afterPlace(dest)
            return
        }
        withRetries(build, file.path) {
            Files.deleteIfExists(dest) // retries must not keep truncated leftovers
            try {
                copyFile(src, dest)
            } catch (e: NoSuchFileException) {
                // Only a vanished source means the file itself is damaged.
                if (e.file == src.toString()) {
                    throw DamagedFileException(file, "was removed right after it was saved")
                }
                throw e
            }
            // A hash mismatch is thrown as an IOException so that withRetries copies the file
            // again.
            if (Hashes.sha256(dest) != file.sha256) {
                throw IOException("the copy of ${file.path} does not match its hash")
            }
        }
        afterPlace(dest)
    }

    /** Downloads the missing files, then assembles [targetFolder] completely and verified. */
    private fun assemble(targetFolder: Path, verified: VerifiedManifest, manifestUri: URI) {
        val target = verified.manifest

        // A folder left from an earlier run is kept when it verifies, otherwise removed first.
        if (Files.exists(targetFolder)) {
            val existing = store.open(targetFolder, VersionSource.USER)
            if (existing == null || store.problem(existing, full = true) != null) {
                withRetries(target.build, targetFolder.fileName.toString()) {
                    if (!deleteTree(targetFolder)) {
                        throw IOException("could not remove the unfinished folder $targetFolder")
                    }
                }
            } else {
                log("build ${target.build} is already assembled in $targetFolder")
                progress.fraction(1.0)
                return
            }
        }

        // Everything that already exists locally can be reused: installed builds (rollback
        // material) and parts of an older interrupted download.
        val local = mutableMapOf<String, MutableList<Pair<Path, Boolean>>>() // -> source, link-safe?
        for (installed in store.candidates()) {
            for (file in installed.manifest.files) {
                local.getOrPut(file.sha256) { mutableListOf() }
                    .add(installed.path(file).let { it to (installed.source == VersionSource.USER) })
            }
        }
        for (file in target.files) {
            val part = partOf(file)
            // Only full-size parts count as local copies. A shorter part is left to be resumed by
            // the download.
            if (Files.isRegularFile(part) && Files.size(part) == file.size) {
                local.getOrPut(file.sha256) { mutableListOf() }.add(part to true)
            }
        }

        // Only what has to be downloaded determines the full screen progress.
        val missing = target.files.filter { local[it.sha256] == null }.distinctBy { it.sha256 }
        val planned = missing.sumOf { it.size }
        val total = AtomicLong(planned)
        // Progress starts from the bytes already in parts. For example, a 10 MB file with 4 MB in
        // its part starts at 4 of 10 MB.
        val done = AtomicLong(missing.sumOf { partSize(it) })
        Files.createDirectories(targetFolder)
        progress.status(
            if (missing.isEmpty()) "Updating New School 99"
            else "Downloading the New School 99 update",
        )

        val materialized = mutableMapOf<String, Path>() // sha256 -> existing file in targetFolder
        var downloaded = 0

        for (file in target.files) {
            if (progress.skipRequested()) throw CancelledException()
            val dest = targetFolder.resolve(file.path.replace('/', targetFolder.fileSystem.separator.first()))
            Files.createDirectories(dest.parent)
            // materialized is keyed by hash, so a second file with the same bytes links to the
            // copy already placed in this folder.
            val already = materialized[file.sha256]
            when {
                // Same bytes twice: link to the file placed earlier in this folder.
                already != null -> place(target.build, file, already, dest, link = true)
                // any() stops at the first source that places successfully. Installed builds are
                // tried before parts because they were added to the list first.
                local[file.sha256].orEmpty().any { (src, safe) -> reuse(target.build, src, file, dest, safe) } -> Unit
                else -> {
                    // This file is not reusable after all: undo its share of the planned total.
                    if (local[file.sha256] != null) total.addAndGet(file.size)

                    progress.detail("${file.path.substringAfterLast('/')} (${mb(file.size)})")
                    val part = partOf(file)
                    if (Files.isRegularFile(part) && Files.size(part) >= file.size) {
                        // A part that already has the full size or more cannot be resumed: start over.
                        val kept = if (local[file.sha256] == null) partSize(file) else 0L
                        withRetries(target.build, file.path) { Files.deleteIfExists(part) }
                        done.addAndGet(-kept)
                    }
                    try {
                        downloadWithRetries(manifestUri.resolve("files/${file.sha256}"), part, file) { n ->
                            val soFar = done.addAndGet(n)
                            // With a total of 0 the fraction is null, which means indeterminate
                            // progress.
                            progress.fraction(if (total.get() > 0) soFar.toDouble() / total.get() else null)
                            progress.detail("${mb(soFar)} of ${mb(total.get())}")
                        }
                    } catch (e: NoSuchFileException) {
                        // java.nio.file exceptions name the path that was involved.
                        if (e.file == part.toString()) {
                            throw DamagedFileException(file, "was removed right after it was downloaded")
                        }
                        // A NoSuchFileException that names some other path is treated as a broken
                        // download, not as damage to this file.
                        throw DownloadBrokeOffException(e)
                    } catch (e: FileSystemException) {
                        // A problem with the '.part' file means it is blocked; anything else broke
                        // the download.
                        if (e.file == part.toString()) throw FileBlockedException(file.path, e)
                        throw DownloadBrokeOffException(e)
                    } catch (e: IOException) {
                        // SSLException and plain socket errors are not java.nio.file exceptions:
                        // a dropped connection must not fall into the generic "could not be
                        // finished" branch.
                        throw DownloadBrokeOffException(e)
                    }
                    downloaded++
                    afterDownload(part)
                    place(target.build, file, part, dest, link = true)
                }
            }
            // Every placed destination is recorded, whether it was reused, linked or downloaded.
            materialized[file.sha256] = dest
        }

        // Defense in depth after the hash checks above: nothing may have changed again in between.
        progress.status("Checking the new files")
        for (file in target.files) {
            val p = targetFolder.resolve(file.path.replace('/', targetFolder.fileSystem.separator.first()))
            // withRetries returns the problem text, or null when the file checks out. On null the
            // loop moves on to the next file.
            val damage = withRetries(target.build, file.path) {
                when {
                    !Files.isRegularFile(p) -> "is missing"
                    Files.size(p) != file.size -> "has the wrong size"
                    Hashes.sha256(p) != file.sha256 -> "does not match its hash"
                    else -> null
                }
            } ?: continue
            throw DamagedFileException(file, damage)
        }
        // manifest.json is written only after every file has passed the final check.
        withRetries(target.build, "manifest.json") {
            Files.write(targetFolder.resolve("manifest.json"), verified.envelope)
        }
        progress.fraction(1.0)
        log(
            "assembled build ${target.build}: $downloaded file(s) downloaded, " +
                "${target.files.size - downloaded} reused",
        )
    }

    private fun partOf(file: ManifestFile): Path =
        store.downloadsDir.resolve("${file.sha256}.part")

    /** Bytes of [file] already in its part, never more than the file itself. */
    private fun partSize(file: ManifestFile): Long {
        val part = partOf(file)
        // The count is clamped to the file size, so an oversized part never pushes done past
        // total.
        return if (Files.isRegularFile(part)) minOf(Files.size(part), file.size) else 0L
    }
}
