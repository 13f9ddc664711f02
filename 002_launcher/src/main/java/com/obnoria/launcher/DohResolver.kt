/*
 * Resolves a hostname to IPv4 addresses by asking DNS-over-HTTPS endpoints through a DohTransport,
 * trying each in order. The first non-empty answer is cached per normalized name for the life of
 * the instance. Endpoints come from a system property or a built-in list. Answers are parsed as
 * JSON DNS, kept only for type 1 records with dotted-quad data, and capped at
 * WebsiteFallback.MAX_ADDRESSES. A cached hit returns a Result with a null endpoint, which sets it
 * apart from a fresh answer.
 */
package com.obnoria.launcher

import java.net.InetAddress
import java.net.URI
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Looks up a name's A records over DNS-over-HTTPS (the JSON DNS format), asking [endpoints] in
 * order until one answers. An answer is kept per name and given again without asking.
 */
class DohResolver(
    private val endpoints: List<DohEndpoint> = configuredEndpoints(),
    private val transport: DohTransport = HttpsDohTransport,
    private val timeoutMs: Int = 2_000,
) {
    /** The addresses for a name, and the endpoint that gave them; null for a kept answer. */
    class Result(val addresses: List<InetAddress>, val endpoint: DohEndpoint?)

    /**
     * Keyed by normalized name. Only non-empty answers are stored, so a failed lookup is asked
     * again next time, and stored entries are never dropped.
     */
    private val answers = ConcurrentHashMap<String, List<InetAddress>>()

    /** At most [WebsiteFallback.MAX_ADDRESSES] usable addresses, or null when no endpoint answers. */
    fun lookup(name: String): Result? {
        /**
         * Normalizing first makes "Example.COM." and "example.com" share one cache entry and one
         * query.
         */
        val key = normalize(name)
        answers[key]?.let { return Result(it, null) }
        for (endpoint in endpoints) {
            // Any failure of one endpoint, a bad answer included, moves on to the next.
            val found = runCatching { addresses(transport.get(endpoint.query(key), timeoutMs)) }.getOrNull()
            if (found.isNullOrEmpty()) continue
            answers[key] = found
            return Result(found, endpoint)
        }
        return null
    }

    companion object {
        /** Comma-separated base URLs that replace the default endpoints. */
        const val ENDPOINTS_PROPERTY = "ns99.launcher.dohEndpoints"

        /** Public resolvers that answer JSON queries. */
        val DEFAULT_ENDPOINTS = listOf(
            DohEndpoint("Cloudflare", "https://cloudflare-dns.com/dns-query"),
            DohEndpoint("Google", "https://dns.google/resolve"),
        )

        /**
         * Blank items are dropped. Each entry's label is its URI authority, or the whole text when
         * the URI does not parse. If nothing remains, the defaults are used.
         */
        fun configuredEndpoints(): List<DohEndpoint> =
            System.getProperty(ENDPOINTS_PROPERTY).orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
                .map { DohEndpoint(runCatching { URI(it).authority }.getOrNull() ?: it, it) }
                .ifEmpty { DEFAULT_ENDPOINTS }

        /** Lower case, without a trailing dot. */
        fun normalize(host: String): String = host.lowercase(Locale.ROOT).removeSuffix(".")

        /** The usable A records of a JSON DNS answer: never 0.0.0.0, at most MAX_ADDRESSES. */
        internal fun addresses(answer: ByteArray): List<InetAddress> {
            val root = Json.parse(String(answer, Charsets.UTF_8)) as? Map<*, *> ?: return emptyList()
            // A missing Status, or any non-zero DNS response code, yields no addresses, so the
            // caller moves on to the next endpoint.
            if (root.long("Status") != 0L) return emptyList()
            return (root["Answer"] as? List<*>).orEmpty().mapNotNull { it as? Map<*, *> }
                .filter { it.long("type") == 1L }
                .mapNotNull { ipv4(it["data"] as? String) }
                .filterNot { it.isAnyLocalAddress }
                .distinct()
                .take(WebsiteFallback.MAX_ADDRESSES)
        }

        /** A dotted-quad literal as an address, without asking any resolver; null for anything else. */
        private fun ipv4(text: String?): InetAddress? {
            val parts = text?.split('.')?.takeIf { it.size == 4 } ?: return null
            val bytes = parts.map { part -> part.takeIf { it.length in 1..3 }?.toIntOrNull()?.takeIf { it in 0..255 } ?: return null }
            // getByAddress builds the address from raw bytes with no lookup. An octet of 255
            // becomes byte -1 but keeps its bit pattern.
            return InetAddress.getByAddress(ByteArray(4) { bytes[it].toByte() })
        }
    }
}
