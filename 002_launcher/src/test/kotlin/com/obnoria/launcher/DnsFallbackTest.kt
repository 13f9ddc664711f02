/*
 * Tests the launcher's DNS-over-HTTPS fallback for the site's own host names. The first test runs
 * the real launcher in a separate process against a local DoH server and a local HTTPS site. Both
 * use one certificate made with the JDK's keytool. It checks the fallback log line, then stops the
 * DoH server and checks that the installed build still starts. The second test drives
 * WebsiteFallback directly, with lambdas for the system lookup and the DoH call, and records which
 * names reached DoH. The third drives DohResolver through a scripted transport to check endpoint
 * order, A-record filtering and the kept answer.
 */
package com.obnoria.launcher

import com.obnoria.stubs.DohStub
import java.io.IOException
import java.net.InetAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import javax.net.ssl.SSLContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Launcher 5 reaching the site through DNS-over-HTTPS, against local stand-ins only. */
class DnsFallbackTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards. The key stores, the
     * certificate and the launcher's data folder all live here.
     */
    @TempDir
    lateinit var dir: Path

    /**
     * The site's host name; certificates(), the DoH answers and the expected log lines are all
     * built from it.
     */
    private val site = WebsiteFallback.WEBSITE_DOMAIN

    /** A certificate for the site's name and 127.0.0.1, made with keytool, and a trust store holding it. */
    private fun certificates(): Pair<SSLContext, Path> {
        // keytool is taken from the running JDK's bin folder, so the test does not depend on PATH.
        val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
        val keys = dir.resolve("site.p12")
        val trust = dir.resolve("trust.p12")
        // check fails the test with keytool's combined output as the message whenever keytool
        // exits non-zero.
        fun keytool(vararg args: String) = TestApps.run(listOf(keytool) + args).let { check(it.first == 0) { it.second } }
        keytool("-genkeypair", "-alias", "site", "-keyalg", "EC", "-dname", "CN=$site", "-ext", "SAN=dns:$site,ip:127.0.0.1",
            "-validity", "2", "-keystore", "$keys", "-storetype", "PKCS12", "-storepass", PASSWORD)
        keytool("-exportcert", "-alias", "site", "-keystore", "$keys", "-storepass", PASSWORD, "-file", "${dir.resolve("site.crt")}")
        // The trust store holds only this exported certificate. It is handed to the launcher's JVM
        // as javax.net.ssl.trustStore, which lets that JVM trust the local servers.
        keytool("-importcert", "-noprompt", "-alias", "site", "-file", "${dir.resolve("site.crt")}", "-keystore", "$trust",
            "-storetype", "PKCS12", "-storepass", PASSWORD)
        // The key store from the first step, holding the private key, is loaded with the same
        // password it was written with.
        val store = KeyStore.getInstance("PKCS12").apply { Files.newInputStream(keys).use { load(it, PASSWORD.toCharArray()) } }
        return DohStub.tls(store, PASSWORD.toCharArray()) to trust
    }

    @Test
    fun `the site is fetched through DNS-over-HTTPS when the system DNS fails, and the installed build starts when that fails too`() {
        val (tls, trust) = certificates()
        val doh = DohStub.start(0, tls, mapOf(site to listOf("127.0.0.1")))
        TestSite(dir, tls, site).use { site ->
            site.publishBuild(1)
            val endpoint = "127.0.0.1:${doh.address.port}"
            // The system property replaces the launcher's DoH endpoint list with the single local
            // endpoint.
            val command = site.launcherCommand(
                jvmOptions = listOf(
                    "-Djavax.net.ssl.trustStore=$trust", "-Djavax.net.ssl.trustStorePassword=$PASSWORD",
                    "-D${DohResolver.ENDPOINTS_PROPERTY}=https://$endpoint/dns-query",
                ),
            )
            val data = dir.resolve("data")

            // The run goes through the system DNS first. That lookup has to fail for the fallback
            // line to appear.
            val (code, output) = site.runLauncher("--headless", "--data-dir=$data", command = command)

            assertEquals(0, code, output)
            val line = "dns fallback: gamesite.example: the system DNS lookup failed; fetching through DNS-over-HTTPS ($endpoint)"
            // Counting matches, rather than testing for presence, makes a repeated fallback line
            // fail the test.
            assertEquals(1, output.lines().count { line in it }, output)
            assertTrue("game started from build 1" in output, output)

            // With DoH stopped, the second run has no way to reach the site. It must still start
            // build 1, which the first run installed into the same data folder.
            doh.stop(0)
            val (again, againOutput) = site.runLauncher("--headless", "--data-dir=$data", command = command)
            assertEquals(0, again, againOutput)
            assertTrue("DNS-over-HTTPS did not answer either; treating the site as unreachable" in againOutput, againOutput)
            assertTrue("update skipped: could not reach the update server" in againOutput && "game started from build 1" in againOutput, againOutput)
        }
    }

    @Test
    fun `only the site's own names over https go to DNS-over-HTTPS, and only when the system DNS fails or blocks them`() {
        // Records every name that reaches the DoH lambda. It shows which URIs were sent there and
        // which were not.
        val asked = mutableListOf<String>()
        val answer = DohResolver.Result(listOf(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))), DohEndpoint("stand-in", "https://127.0.0.1/q"))
        // system returns the given address, or null to act as a failed system lookup. The log is
        // discarded.
        fun fallback(system: InetAddress?) = WebsiteFallback(system = { system }, doh = { asked += it; answer }, log = {})

        assertNull(fallback(InetAddress.getByAddress(site, byteArrayOf(127, 0, 0, 2))).addresses(URI("https://$site/manifest.json")))
        assertNull(fallback(null).addresses(URI("https://elsewhere.example/manifest.json")))
        assertNull(fallback(null).addresses(URI("http://$site/manifest.json")))
        // A host that merely ends in the site's text is neither the site nor one of its
        // subdomains, so it does not qualify.
        assertNull(fallback(null).addresses(URI("https://x$site/manifest.json")))
        assertTrue(asked.isEmpty(), asked.toString())

        // An address of four zero bytes counts as a blocked answer. The mixed-case host with a
        // trailing dot reaches DoH in lower case without the dot, and a subdomain of the site
        // qualifies.
        val blocked = fallback(InetAddress.getByAddress(site, ByteArray(4))).addresses(URI("https://cdn.GameSite.example./files/x"))
        assertEquals(listOf("127.0.0.1"), blocked!!.map { it.hostAddress })
        assertEquals(listOf("cdn.gamesite.example"), asked)
    }

    @Test
    fun `the resolver asks its endpoints in order, keeps only usable A records, and gives a kept answer again`() {
        val answers = mapOf(
            "one" to """{"Status":2}""",
            "two" to """{"Status":0,"Answer":[{"type":5,"data":"cdn.example."},{"type":1,"data":"0.0.0.0"},""" +
                """{"type":1,"data":"127.0.0.2"},{"type":1,"data":"bad"},{"type":1,"data":"127.0.0.3"},{"type":1,"data":"127.0.0.4"}]}""",
        )
        val asked = mutableListOf<String>()
        // Any host without a scripted answer throws IOException, so the "down" endpoint fails like
        // an unreachable server.
        val transport = object : DohTransport {
            override fun get(query: URI, timeoutMs: Int): ByteArray {
                asked += query.host
                return (answers[query.host] ?: throw IOException("down")).toByteArray()
            }
        }
        val endpoints = listOf("down", "one", "two").map { DohEndpoint(it, "https://$it/dns-query") }
        val resolver = DohResolver(endpoints, transport)

        val first = resolver.lookup("GameSite.example.")!!
        assertEquals(listOf("127.0.0.2", "127.0.0.3"), first.addresses.map { it.hostAddress })
        assertEquals("two", first.endpoint?.label)
        assertEquals(listOf("down", "one", "two"), asked)

        // The same name in its canonical form gets the kept answer. endpoint is null, and asked
        // still has 3 entries, so no endpoint was contacted.
        val kept = resolver.lookup(site)!!
        assertNull(kept.endpoint)
        assertEquals(3, asked.size)
        // A new resolver with only "down" and "one" has no cached answer and no usable reply, so
        // it returns null.
        assertNull(DohResolver(endpoints.take(2), transport).lookup(site))
    }

    private companion object {
        /**
         * The store password shared by both PKCS12 files and passed to the launcher's JVM.
         */
        const val PASSWORD = "changeit"
    }
}
