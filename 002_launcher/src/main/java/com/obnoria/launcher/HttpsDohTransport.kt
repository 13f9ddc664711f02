/*
 * Fetches one DNS-over-HTTPS JSON answer with a single GET. The same timeout covers connecting and
 * reading. Any status but 200 fails, as does a body over 64 KiB. The connection is disconnected on
 * every path out.
 */
package com.obnoria.launcher

import java.io.IOException
import java.net.URI

import javax.net.ssl.HttpsURLConnection

/** [DohTransport] over [HttpsURLConnection]. */
object HttpsDohTransport : DohTransport {
    override fun get(
        query: URI,
        timeoutMs: Int,
    ): ByteArray {
        val connection = query.toURL().openConnection() as HttpsURLConnection
        try {
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            // Redirects are not followed.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/dns-json")
            connection.setRequestProperty("User-Agent", "NewSchool99-Launcher/5")
            val status = connection.responseCode
            if (status != 200) throw IOException("HTTP $status")
            // Reading MAX + 1 bytes tells a body of exactly 65536 bytes, which is accepted, from a
            // longer one, which yields 65537 bytes and fails. The rest is never read.
            return connection.inputStream.use { input ->
                val answer = input.readNBytes(MAX + 1)
                if (answer.size > MAX) throw IOException("answer too large")
                answer
            }
        } finally {
            // Runs after error statuses and oversized answers too.
            connection.disconnect()
        }
    }

    // Largest answer body accepted.
    private const val MAX = 64 * 1024
}
