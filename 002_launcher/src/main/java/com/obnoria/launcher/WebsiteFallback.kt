package com.obnoria.launcher

import java.net.InetAddress
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Lets a request to the site go through when the system DNS gives a useless
 * answer for the site's name.
 *
 * Two things can be true of the user's own resolver. It can fail to find the
 * site at all. Or it can find the name and then give back `0.0.0.0`, so the
 * request to the site never leaves the machine.
 *
 * So this is the thin fallback: when the system DNS fails or hands back
 * `0.0.0.0` for the site's name, resolve that one name over DNS-over-HTTPS and
 * hand back those addresses still carrying the site's hostname. It is confined
 * to the site's own hostnames over https.
 *
 * Bounded by design: each step is logged once per name, and the lookup is
 * capped by a deadline.
 */
class WebsiteFallback(
    private val domains: Set<String> = setOf(WEBSITE_DOMAIN),
    private val system: (String) -> InetAddress? = Companion::systemLookup,
    private val doh: (String) -> DohResolver.Result? = DohResolver()::lookup,
    val opener: PinnedOpener = PinnedHttps(),
    private val log: (String) -> Unit = { System.err.println("[Launcher] $it") },
    private val capMs: Long = LOOKUP_CAP_MS,
) {
    private val logged = ConcurrentHashMap.newKeySet<String>()

    /**
     * True only for the site's own hostnames and their subdomains.
     * This is the whole allow list; it is matched before anything is resolved.
     */
    fun isWebsiteHost(host: String): Boolean {
        val h = DohResolver.normalize(host)
        // Requiring the leading dot keeps a name like "xgamesite.example" from matching.
        return domains.any { h == it || h.endsWith(".$it") }
    }

    /**
     * The addresses to dial in place of [uri]'s own name, or null to let the
     * normal connection go through. Returns null unless the system DNS fails
     * or blocks the site, so a healthy connection is untouched and never
     * reaches DoH.
     *
     * [cancelled] aborts a lookup that is still running, so a cancelled fetch
     * stops instead of waiting until its own timeout; the worker that is
     * abandoned that way is a daemon and simply finishes on its own.
     */
    fun addresses(uri: URI, cancelled: () -> Boolean = { false }): List<InetAddress>? {
        val host = uri.host ?: return null
        // A URI with no scheme fails this check too and is left alone.
        if (!uri.scheme.equals("https", ignoreCase = true) || !isWebsiteHost(host)) return null
        val task = FutureTask { resolve(host) }
        val worker = Thread(task, "site-dns-fallback").apply { isDaemon = true }
        worker.start()
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(capMs)
        while (true) {
            // A cancelled() check that throws counts as not cancelled, so the lookup keeps going.
            if (runCatching { cancelled() }.getOrDefault(false)) {
                task.cancel(true)
                throw CancelledException()
            }
            val left = deadline - System.nanoTime()
            if (left <= 0) {
                task.cancel(true)
                note(DohResolver.normalize(host), "failed",
                    "the site's name could not be looked up within ${capMs / 1000.0} s; treating the site as unreachable")
                return null
            }
            try {
                // Waiting in slices of at most POLL_MS means cancelled() is checked about every
                // 100 ms; with the 4 500 ms cap, that is about 45 checks before giving up.
                return task.get(minOf(left, TimeUnit.MILLISECONDS.toNanos(POLL_MS)),
                    TimeUnit.NANOSECONDS)
            } catch (_: TimeoutException) {
            } catch (_: ExecutionException) {
                // If resolve threw, the fetch falls back to the normal connection.
                return null
            } catch (_: InterruptedException) {
                // The interrupt flag is set again so that callers further up still see the
                // interrupt.
                Thread.currentThread().interrupt()
                task.cancel(true)
                throw CancelledException()
            }
        }
    }

    private fun resolve(host: String): List<InetAddress>? {
        val dns = system(host)
        if (dns != null && !dns.isAnyLocalAddress) return null           // real answer
        val name = DohResolver.normalize(host)
        val why = if (dns == null) "the system DNS lookup failed"
                  else "the system DNS gave a block answer (0.0.0.0)"
        val r = doh(name)
        if (r == null || r.addresses.isEmpty()) {
            note(name, "failed", "$why and DNS-over-HTTPS did not answer either; treating the site as unreachable")
            return null
        }
        note(name, "doh", "$why; fetching through DNS-over-HTTPS (${r.endpoint?.label ?: "cached answer"})")
        // The addresses keep the host as the caller wrote it, not the normalized name, so each one
        // still carries the site's hostname alongside the DoH address.
        return r.addresses.map { InetAddress.getByAddress(host, it.address) }
    }

    private fun note(name: String, step: String, line: String) {
        // The key is name plus step, so a timeout or failure and a DoH switch are each logged once
        // per name, even across worker threads.
        if (logged.add("$name|$step")) log("dns fallback: $name: $line")
    }

    companion object {
        /** The site's own domain. */
        const val WEBSITE_DOMAIN = "gamesite.example"

        const val MAX_ADDRESSES = 2

        /** Worst case the fetch can stall on DNS. */
        const val LOOKUP_CAP_MS = 4_500L
        private const val POLL_MS = 100L

        /**
         * A SecurityException counts as a failed lookup, which sends the name on to DoH.
         */
        fun systemLookup(host: String): InetAddress? = try {
            InetAddress.getByName(host)
        } catch (_: UnknownHostException) {
            null
        } catch (_: SecurityException) {
            null
        }
    }
}
