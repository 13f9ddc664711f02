package com.obnoria.launcher

import com.obnoria.launcher.tools.ManifestTool
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.jar.Attributes
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import javax.net.ssl.SSLContext

/**
 * An operator's side for the tests: a signing key made with the manifest tool, a publish folder
 * that the tool fills, served on 127.0.0.1 with Range support (over HTTPS with [tls], as [host]),
 * and the stand-in game's client jars.
 */
class TestSite(val root: Path, tls: SSLContext? = null, private val host: String = "127.0.0.1") : AutoCloseable {
    val privateKey: Path = root.resolve("keys/update.key")
    val publicKey: Path = root.resolve("keys/update.pub")
    val publish: Path = root.resolve("publish")
    /** Each request as "<path> <Range header or ->". */
    val requests = CopyOnWriteArrayList<String>()
    /** The next this many answers under files/ break off after [BREAK_AT] bytes. */
    val breaks = AtomicInteger()
    private val server = if (tls == null) HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    else HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { httpsConfigurator = HttpsConfigurator(tls) }

    init {
        ManifestTool.run(listOf("keygen", "--private", "$privateKey", "--public", "$publicKey")) {}
        server.createContext("/") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range")
            requests += "${exchange.requestURI.path} ${range ?: "-"}"
            val file = publish.resolve(exchange.requestURI.path.removePrefix("/"))
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                val bytes = Files.readAllBytes(file)
                val from = range?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull()?.takeIf { it < bytes.size } ?: 0
                if (from > 0) exchange.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
                exchange.sendResponseHeaders(if (from > 0) 206 else 200, (bytes.size - from).toLong())
                // A break ends the body early, as a dropped connection does.
                val cut = exchange.requestURI.path.startsWith("/files/") && breaks.getAndDecrement() > 0
                exchange.responseBody.write(bytes, from, if (cut) minOf(BREAK_AT, bytes.size - from) else bytes.size - from)
            }
            runCatching { exchange.close() }
        }
        server.start()
    }

    val manifestUrl: URI get() = URI("${if (server is HttpsServer) "https" else "http"}://$host:${server.address.port}/manifest.json")
    val keys get() = UpdateKeys.readPublicKeys(publicKey)
    fun config() = LauncherConfig("dev", manifestUrl, keys)

    /**
     * Publishes build [build] of the stand-in game with the manifest tool; [extra] files go into
     * lib/ beside the client jar. Returns the tool's output.
     */
    fun publishBuild(build: Int, extra: Map<String, ByteArray> = emptyMap(), vararg more: String): List<String> {
        val lib = root.resolve("game-$build/lib")
        Files.createDirectories(lib)
        clientJar(lib.resolve("client-$build.jar"), build)
        extra.forEach { (name, bytes) -> Files.write(lib.resolve(name), bytes) }
        val out = mutableListOf<String>()
        val code = ManifestTool.run(
            listOf("make", "--lib", "$lib", "--key", "$privateKey", "--public-key", "$publicKey", "--publish", "$publish") + more,
            out::add,
        )
        check(code == 0) { out.joinToString("\n") }
        return out
    }

    /**
     * The command that starts this launcher's classes in a new JVM with a launcher.properties that
     * carries this site's key and address, as an operator's build would.
     */
    fun launcherCommand(extraProperties: String = "", jvmOptions: List<String> = emptyList()): List<String> {
        val conf = root.resolve("conf")
        Files.createDirectories(conf.resolve("ns99"))
        Files.writeString(conf.resolve("ns99/launcher.properties"), properties() + extraProperties)
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        return listOf(java) + jvmOptions +
            listOf("-cp", "$conf${File.pathSeparator}${System.getProperty("java.class.path")}", "com.obnoria.launcher.LauncherKt")
    }

    /** A launcher.properties that carries this site's key and address. */
    fun properties() = "profile=public\nmanifestUrl=$manifestUrl\nupdatePublicKeys=${Files.readAllLines(publicKey).last()}\n"

    /** Runs the launcher's main in a new JVM; returns its exit code and output. */
    fun runLauncher(vararg args: String, command: List<String> = launcherCommand()): Pair<Int, String> {
        val process = ProcessBuilder(command + args).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        return process.waitFor() to output
    }

    override fun close() = server.stop(0)

    companion object {
        const val BREAK_AT = 500

        /** A client jar of the stand-in game, as ManifestTool.clientInfo reads it. */
        fun clientJar(file: Path, build: Int) {
            val manifest = Manifest().apply {
                mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
                mainAttributes[Attributes.Name.IMPLEMENTATION_VERSION] = "1.0.$build"
            }
            JarOutputStream(Files.newOutputStream(file), manifest).use { jar ->
                jar.putNextEntry(JarEntry(ManifestTool.CLIENT_PROFILE))
                jar.write("profile=public\nclientBuild=$build\n".toByteArray())
                jar.putNextEntry(JarEntry("com/obnoria/bot/BotKt.class"))
                jar.write(TestSite::class.java.getResourceAsStream("/com/obnoria/bot/BotKt.class")!!.readAllBytes())
            }
        }
    }
}
