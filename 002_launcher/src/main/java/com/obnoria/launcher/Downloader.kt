/*
 * Fetches update files over HTTPS, with plain HTTP allowed only to loopback. Requests go either
 * through the JDK HttpClient or, when a WebsiteFallback supplies pinned addresses, through its
 * PinnedOpener. fetch reads a small whole body under a size cap and an overall deadline. download
 * streams a manifest file into a part file, resuming with a Range request, then checks its length
 * and SHA-256. Both go through send, which registers abort actions on a Watch as each handle
 * appears, and both consult the watch after a failure so its reason is reported.
 */
package com.obnoria.launcher

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

/**
 * Redirect.NORMAL never follows a redirect from HTTPS to HTTP. When [websiteFallback] gives
 * addresses for the site (its name does not resolve, or resolves to 0.0.0.0), the requests go
 * through its opener to those addresses under the same rules.
 */
class Downloader(
    private val client: HttpClient = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(8))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build(),
    private val requestTimeout: Duration = Duration.ofSeconds(20),
    private val idleTimeout: Duration = Duration.ofSeconds(15),
    private val manifestDeadline: Duration = Duration.ofSeconds(15),
    private val websiteFallback: WebsiteFallback? = null,
) {

    /** Fetches a whole body, bounded by [maxBytes]. */
    fun fetch(uri: URI, maxBytes: Int, cancelled: () -> Boolean = { false }): ByteArray {
        // Checked before any address lookup or connection, so an insecure URI is refused without
        // touching the network.
        requireSecure(uri)
        // Null sends the request through the shared client; a list sends it through the fallback's
        // opener to exactly those addresses.
        val pinned = websiteFallback?.addresses(uri, cancelled)
        // A whole fetch is also bounded by manifestDeadline; download passes null and relies on
        // the idle timeout alone.
        Watch(cancelled, idleTimeout, manifestDeadline).use { watch ->
            val body: ByteArray = try {
                // No Range header is sent, so only a full 200 answer is accepted below.
                val response = send(uri, range = null, watch, pinned)
                response.body.use { input ->
                    if (response.status != 200) {
                        throw IOException("$uri answered HTTP ${response.status}")
                    }
                    // One byte over the cap proves oversize: with maxBytes 1000, reading 1001
                    // bytes means the body is too large.
                    val out = readAtMost(input, maxBytes + 1L, watch)
                    if (out.size > maxBytes) throw IOException("$uri is larger than $maxBytes bytes")
                    out
                }
            } catch (e: IOException) {
                // Connections are torn down by the watchdog, so blame the watchdog.
                watch.check()
                throw e
            }
            // A cancel or timeout that raced with a successful read is still reported.
            watch.check()
            return body
        }
    }

    /**
     * Downloads [uri] to [part], resuming if [part] already holds a prefix, and verifies
     * the signed hash. Throws [UpdateException] when the bytes do not match the manifest.
     */
    fun download(
        uri: URI,
        part: Path,
        file: ManifestFile,
        cancelled: () -> Boolean = { false },
        onBytes: (Long) -> Unit = {},
    ) {
        requireSecure(uri)
        // The parent directory must exist before the part file can be sized or opened for writing.
        Files.createDirectories(part.parent)
        // An existing part file's length is taken as the bytes already downloaded. For example,
        // 400 bytes on disk for a 1000-byte file leads to a request for bytes=400-.
        var resumeAt = if (Files.exists(part)) Files.size(part) else 0L
        // A part file longer than the expected size cannot be a prefix of it, so start over.
        if (resumeAt > file.size) {
            Files.delete(part)
            resumeAt = 0
        }
        // When the part file already holds file.size bytes, no request is made and the file goes
        // straight to the size and hash checks. A zero-size file always takes that path.
        if (resumeAt < file.size) {
            // Cancellation is checked before any connection is opened.
            if (cancelled()) throw CancelledException()
            val pinned = websiteFallback?.addresses(uri, cancelled)
            Watch(cancelled, idleTimeout, null).use { watch ->
                try {
                    // Range is sent only when resuming, so a fresh download is a plain GET that
                    // must answer 200.
                    val response = send(uri, range = if (resumeAt > 0) "bytes=$resumeAt-" else null, watch, pinned)
                    response.body.use { input ->
                        val append = when (response.status) {
                            // A 206 is appended only if its Content-Range starts exactly at our
                            // offset; any other range rewrites the file from zero.
                            206 -> resumeAt > 0 &&
                                response.contentRange.orEmpty().startsWith("bytes $resumeAt-")
                            // A full body always overwrites the part file, even when a prefix was
                            // already on disk.
                            200 -> false
                            else -> throw IOException("$uri answered HTTP ${response.status}")
                        }
                        // Take back the bytes already reported for the old prefix, since they are
                        // being downloaded again.
                        if (!append && resumeAt > 0) onBytes(-resumeAt)
                        if (!append) resumeAt = 0
                        val options = if (append) {
                            arrayOf(StandardOpenOption.CREATE, StandardOpenOption.APPEND)
                        } else {
                            // Truncation drops the stale prefix when the server ignored the Range
                            // and sent the whole file.
                            arrayOf(
                                StandardOpenOption.CREATE,
                                StandardOpenOption.TRUNCATE_EXISTING,
                                StandardOpenOption.WRITE,
                            )
                        }
                        Files.newOutputStream(part, *options).use { out ->
                            val buffer = ByteArray(1 shl 16)
                            // Stops at the expected size; a body that ends early leaves resumeAt
                            // short and fails the size check below.
                            while (resumeAt < file.size) {
                                if (cancelled()) throw CancelledException()
                                // Never read past the expected size.
                                val read = input.read(
                                    buffer, 0,
                                    minOf(buffer.size.toLong(), file.size - resumeAt).toInt(),
                                )
                                // End of stream before the expected size leaves the loop normally;
                                // the shortfall is raised by the size check after the watch is
                                // closed.
                                if (read < 0) break
                                watch.progressed()
                                out.write(buffer, 0, read)
                                resumeAt += read
                                // onBytes receives deltas, so a listener that sums them sees this
                                // file's net progress, including the negative correction made when
                                // a prefix is discarded.
                                onBytes(read.toLong())
                            }
                        }
                    }
                } catch (e: IOException) {
                    // Connections are torn down by the watchdog, so blame the watchdog.
                    watch.check()
                    throw e
                }
                watch.check()
            }
        }

        // Reached when the body ended early. The part file is kept, so the next attempt resumes
        // from where this one stopped.
        if (resumeAt != file.size) {
            throw IOException(
                "${file.path}: download stopped at $resumeAt of ${file.size} bytes",
            )
        }
        // Runs even when the part file was already complete and no request was made.
        val actual = Hashes.sha256(part)
        // An exact string comparison with the manifest's hash; any difference, including letter
        // case, counts as a mismatch.
        if (actual != file.sha256) {
            // Deleting the file keeps the next attempt from resuming on top of bad bytes.
            Files.deleteIfExists(part)
            throw UpdateException("${file.path}: the downloaded file does not match its signed hash")
        }
    }

    /** An answer from either path: its status, Content-Range header and body. */
    private class Answer(val status: Int, val contentRange: String?, val body: InputStream)

    /**
     * Opens one GET and returns its status, Content-Range and body as an Answer, through either
     * the pinned opener or the shared client. As each handle appears (socket, then body; or
     * future, then body), an abort action for it is registered on the watch, so an abort always
     * has something to close. All failures leave as IOException.
     */
    private fun send(uri: URI, range: String?, watch: Watch, pinned: List<InetAddress>?): Answer {
        if (pinned != null) {
            val response = try {
                // websiteFallback is non-null here because pinned is only ever obtained from it,
                // in fetch and download.
                websiteFallback!!.opener.get(uri, pinned, range, requestTimeout) { connection: Closeable ->
                    watch.onAbort { runCatching { connection.close() } }
                }
            } catch (e: IOException) {
                watch.check()
                throw e
            }
            watch.onAbort { runCatching { response.body.close() } }
            // PinnedOpener keys headers by lower-case name, hence the lower-case lookup.
            return Answer(response.status, response.headers["content-range"], response.body)
        }
        val request = HttpRequest.newBuilder(uri)
            .timeout(requestTimeout)
            .header("User-Agent", "NewSchool99-Launcher/5")
            .apply { if (range != null) header("Range", range) }
            .GET()
            .build()
        // The watchdog can cancel the request while the headers are awaited.
        val future = client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
        // Until the headers arrive the only handle on the request is the future.
        watch.onAbort { future.cancel(true) }
        val response = try {
            // Blocks until the response headers arrive, or until the future fails or is cancelled
            // by the watch.
            future.get()
        } catch (e: CancellationException) {
            // The watch is consulted first, so a cancel or timeout is reported in place of this
            // generic cancellation message.
            watch.check()
            throw IOException("the request to $uri was cancelled", e)
        } catch (e: ExecutionException) {
            watch.check()
            val cause = e.cause
            // Non-IO causes are wrapped so callers only ever handle IOException.
            throw when (cause) {
                is IOException -> cause
                else -> IOException(cause?.toString() ?: "the request to $uri failed", cause)
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so the caller's thread still sees it.
            future.cancel(true)
            Thread.currentThread().interrupt()
            throw IOException("interrupted", e)
        }
        // Once the headers are back, an abort closes the body instead.
        watch.onAbort { runCatching { response.body().close() } }
        /**
         * HttpHeaders.firstValue matches names without regard to case, so this agrees with the
         * pinned path.
         */
        return Answer(response.statusCode(), response.headers().firstValue("Content-Range").orElse(null), response.body())
    }

    /** Reads at most [limit] bytes, feeding the watchdog from every chunk. */
    private fun readAtMost(input: InputStream, limit: Long, watch: Watch): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(1 shl 14)
        var total = 0L
        while (total < limit) {
            // The read size is clamped so total never exceeds limit.
            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), limit - total).toInt())
            // A short body simply returns fewer bytes; only fetch decides whether the result is
            // too large.
            if (read < 0) break
            watch.progressed()
            out.write(buffer, 0, read)
            total += read
        }
        return out.toByteArray()
    }

    companion object {
        fun requireSecure(uri: URI) {
            // The scheme is compared in lower case, so an upper-case HTTPS scheme also passes.
            val scheme = uri.scheme?.lowercase()
            // Plain HTTP is allowed only to loopback; IPv6 loopback is matched both with and
            // without brackets.
            val isLoopback = uri.host?.lowercase()
                .let { it == "127.0.0.1" || it == "localhost" || it == "[::1]" || it == "::1" }
            if (scheme != "https" && !(scheme == "http" && isLoopback)) {
                throw UpdateException("refusing to fetch $uri: updates come only over HTTPS")
            }
        }
    }
}
