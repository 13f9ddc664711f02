/*
 * Computes SHA-256 digests of byte arrays, files and streams as lowercase hex: file hashing opens
 * a stream and delegates to the stream reader, which feeds the digest in 1 MiB chunks, and every
 * path ends in hex, whose 64-character output isSha256 accepts.
 */
package com.obnoria.launcher

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/** Streaming SHA-256, the one content-addressing primitive the updater uses. */
object Hashes {
    private val HEX = "0123456789abcdef".toCharArray()

    fun hex(bytes: ByteArray): String {
        val out = CharArray(bytes.size * 2)
        // Masking with 0xF undoes sign extension, so byte -1 gives index 15 twice, "ff".
        bytes.forEachIndexed { i, b ->
            out[i * 2] = HEX[b.toInt() shr 4 and 0xF]
            out[i * 2 + 1] = HEX[b.toInt() and 0xF]
        }
        return String(out)
    }

    fun sha256(bytes: ByteArray): String =
        hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    /** Hashes a file in chunks, reporting processed bytes so callers can drive progress. */
    fun sha256(file: Path, onBytes: (Long) -> Unit = {}): String =
        Files.newInputStream(file).use { sha256(it, onBytes) }

    fun sha256(input: InputStream, onBytes: (Long) -> Unit = {}): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(1 shl 20)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            digest.update(buffer, 0, n)
            // Reports each chunk's own size, not a running total.
            onBytes(n.toLong())
        }
        return hex(digest.digest())
    }

    /**
     * Uppercase hex is rejected.
     */
    fun isSha256(text: String): Boolean =
        text.length == 64 && text.all { it in '0'..'9' || it in 'a'..'f' }
}
