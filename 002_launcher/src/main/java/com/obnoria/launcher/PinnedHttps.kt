/*
 * Performs one HTTP/1.1 GET over TLS to caller-chosen addresses while verifying the certificate
 * for the URI's hostname. get tries each address in turn, wraps the first socket that connects in
 * TLS, writes the request, and hands the stream to read. read parses the status and headers and
 * wraps the body as chunked, length-bounded or read-until-close. Every socket is passed to
 * onConnection before it can block, and closing the returned body closes the socket.
 */
package com.obnoria.launcher

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.time.Duration
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

/**
 * The real [PinnedOpener]: HTTP/1.1 over TLS to a given address, with SNI and the certificate
 * checked against the site's hostname through the JVM's trust store, exactly as a connection that
 * had resolved the name itself.
 */
class PinnedHttps(private val connectTimeoutMillis: Int = 8_000) : PinnedOpener {
    override fun get(
        uri: URI,
        addresses: List<InetAddress>,
        range: String?,
        timeout: Duration,
        onConnection: (Closeable) -> Unit,
    ): PinnedOpener.Response {
        val host = uri.host
        // Without an explicit port the HTTPS default 443 is used, and the Host header then leaves
        // the port out.
        val port = if (uri.port > 0) uri.port else 443
        var failure: IOException? = null
        for (address in addresses) {
            val raw = Socket()
            // Handed over before connect, so a watchdog can close a connect that hangs.
            onConnection(raw)
            try {
                raw.connect(InetSocketAddress(address, port), connectTimeoutMillis)
            } catch (e: IOException) {
                raw.close()
                // Only connect failures move on to the next address; if none connects, the last
                // such failure is thrown.
                failure = e
                continue
            }
            // The read timeout is set on the plain socket that the layered TLS socket reads from,
            // so every read of the answer is bounded.
            raw.soTimeout = timeout.toMillis().toInt()
            // With autoClose set to true, closing the TLS socket also closes the plain one.
            val socket = SSLContext.getDefault().socketFactory.createSocket(raw, host, port, true) as SSLSocket
            onConnection(socket)
            try {
                socket.sslParameters = socket.sslParameters.apply {
                    // Turns on hostname checking against the certificate, which a socket from a
                    // factory does not do by default.
                    endpointIdentificationAlgorithm = "HTTPS"
                    serverNames = listOf(SNIHostName(host))
                }
                socket.startHandshake()
                val target = (uri.rawPath ?: "").ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")
                val request = "GET $target HTTP/1.1\r\nHost: $host${if (uri.port > 0) ":$port" else ""}\r\n" +
                    "User-Agent: NewSchool99-Launcher/5\r\n" + (range?.let { "Range: $it\r\n" } ?: "") +
                    "Connection: close\r\n\r\n"
                socket.outputStream.write(request.toByteArray(Charsets.ISO_8859_1))
                socket.outputStream.flush()
                return read(BufferedInputStream(socket.inputStream), socket)
            } catch (e: IOException) {
                // Unlike connect failures, an error after the connection exists ends the whole
                // call instead of trying the next address.
                socket.close()
                throw e
            }
        }
        throw failure ?: IOException("no address to connect to for $host")
    }

    private fun read(input: InputStream, socket: Socket): PinnedOpener.Response {
        // The status is the second space-separated word, for example 206 from "HTTP/1.1 206
        // Partial Content".
        val status = line(input).split(' ').getOrNull(1)?.toIntOrNull()
            ?: throw IOException("not an HTTP answer")
        val headers = HashMap<String, String>()
        while (true) {
            val header = line(input)
            if (header.isEmpty()) break
            // A repeated header keeps only its last value. Names are lower-cased to match the
            // Response contract.
            headers[header.substringBefore(':').trim().lowercase()] = header.substringAfter(':').trim()
        }
        val length = headers["content-length"]?.toLongOrNull()
        val body = when {
            // Chunked coding takes precedence over Content-Length. With neither, the body runs
            // until the server closes the connection.
            headers["transfer-encoding"]?.lowercase()?.contains("chunked") == true -> Chunked(input)
            length != null -> Bounded(input, length)
            else -> input
        }
        // Closing the body closes the connection: every request carries Connection: close.
        return PinnedOpener.Response(status, headers, object : FilterInputStream(body) {
            override fun close() = socket.close()
        })
    }

    /** Reads bytes up to CRLF (or LF); the HTTP head is Latin-1. */
    private fun line(input: InputStream): String {
        val out = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) throw IOException("the connection closed inside the HTTP head")
            // Each byte maps to the char of the same value, which is Latin-1 decoding.
            if (b == '\n'.code) return out.toString().removeSuffix("\r")
            out.append(b.toChar())
        }
    }

    /** The first [left] bytes of [input]. */
    private class Bounded(input: InputStream, private var left: Long) : FilterInputStream(input) {
        /**
         * left counts down to zero, after which reads report end of stream even if the connection
         * holds more bytes.
         */
        override fun read(): Int = if (left <= 0) -1 else super.read().also { if (it >= 0) left-- }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (left <= 0) return -1
            return super.read(b, off, minOf(len.toLong(), left).toInt()).also { if (it > 0) left -= it }
        }
    }

    /** A chunked transfer coding's data. */
    private inner class Chunked(input: InputStream) : FilterInputStream(input) {
        private var left = 0L
        private var done = false

        private fun next(): Boolean {
            if (done) return false
            if (left == 0L) {
                // The size is hex and any chunk extension after ';' is ignored; for example,
                // "1a;x=y" means 26 bytes.
                left = line(`in`).substringBefore(';').trim().toLongOrNull(16) ?: throw IOException("bad chunk size")
                if (left == 0L) {
                    // A zero-size chunk ends the data. The trailer lines up to the blank line are
                    // read and discarded.
                    while (line(`in`).isNotEmpty()) Unit
                    done = true
                    return false
                }
            }
            return true
        }

        override fun read(): Int {
            val one = ByteArray(1)
            // The mask maps the signed byte to 0..255, so a 0xFF byte is not mistaken for end of
            // stream.
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (!next()) return -1
            // Never reads past the current chunk, so the CRLF after its data is never returned as
            // body.
            val n = `in`.read(b, off, minOf(len.toLong(), left).toInt())
            if (n < 0) throw IOException("the connection closed inside a chunk")
            left -= n
            // Consumes the line ending that follows a chunk's data once all of it has been read.
            if (left == 0L) line(`in`)
            return n
        }
    }
}
