package com.obnoria.launcher

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.URI
import java.time.Duration

/**
 * Sends the Downloader's GET to given addresses while the TLS connection and the request are for
 * the site's own hostname, for when the system DNS cannot be used for that name.
 */
interface PinnedOpener {
    /** One answer. [headers] are keyed by lower-case name; closing [body] closes the connection. */
    class Response(val status: Int, val headers: Map<String, String>, val body: InputStream)

    /**
     * GET [uri] (with the Range header [range] when set) from the first of [addresses] that takes
     * the connection. [onConnection] is handed each connection as soon as it exists, so a watchdog
     * can close it; [timeout] bounds each read.
     */
    @Throws(IOException::class)
    fun get(
        uri: URI,
        addresses: List<InetAddress>,
        range: String?,
        timeout: Duration,
        onConnection: (Closeable) -> Unit,
    ): Response
}
