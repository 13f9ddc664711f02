package com.obnoria.launcher

import com.obnoria.launcher.tools.ManifestTool
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Robot
import java.awt.event.InputEvent
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The launcher's jobs (launcher 1's, which launcher 5 does too), each run through the launcher's own
 * classes and the game's child JVM.
 */
class LauncherJobsTest {
    @TempDir
    lateinit var dir: Path

    private val data get() = dir.resolve("data")
    private val log = CopyOnWriteArrayList<String>()

    private fun store(site: TestSite) = VersionStore(data, null, site.keys) { log += it }

    private fun install(site: TestSite) = Updater(store(site), site.manifestUrl, site.keys, log = { log += it }).run()

    private fun app(site: TestSite, vararg args: String, progress: Progress = Progress.NONE): Int =
        LauncherApp(
            site.config(), LaunchOptions.parse(arrayOf(*args)), store(site), progress,
            ProcessGameStarter(data, { log += it }, site.launcherCommand()), { log += it },
        ).run()

    private fun started(build: Int) = log.any { it.startsWith("game started from build $build ") }

    @Test
    fun `start with an update resumes a part, installs the build and runs the game in a child JVM`() {
        TestSite(dir).use { site ->
            site.publishBuild(1)
            val file = SignedManifest.open(Files.readAllBytes(site.publish.resolve("manifest.json")), site.keys).manifest.files.single()
            Files.createDirectories(data.resolve("downloads"))
            Files.write(
                data.resolve("downloads/${file.sha256}.part"),
                Files.readAllBytes(site.publish.resolve("files/${file.sha256}")).copyOf(1000),
            )

            val (code, output) = site.runLauncher("--headless", "--data-dir=$data", "hello")

            assertEquals(0, code, output)
            assertTrue("/files/${file.sha256} bytes=1000-" in site.requests, site.requests.toString())
            assertTrue(LauncherState.parse(Files.readString(data.resolve("state.json"))).current!!.startsWith("1-"))
            assertTrue(
                "stand-in game build 1 args [hello] ns99.launcher.version=${LauncherConfig.LAUNCHER_VERSION}" in Files.readString(data.resolve("logs/client.log")),
            )
        }
    }

    @Test
    fun `the installed build starts when up to date, when the manifest is badly signed and when the server is gone`() {
        TestSite(dir).use { site ->
            site.publishBuild(1)
            install(site)
            assertEquals(0, app(site))
            assertTrue("up to date (build 1)" in log && started(1), log.toString())

            TestSite(dir.resolve("other")).use { other ->
                other.publishBuild(2)
                Files.copy(other.publish.resolve("manifest.json"), site.publish.resolve("manifest.json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
            }
            log.clear()
            assertEquals(0, app(site))
            assertTrue(log.any { it.startsWith("update failed: manifest signature is not valid") } && started(1), log.toString())

            site.close()
            log.clear()
            assertEquals(0, app(site))
            assertTrue(log.any { it.startsWith("update skipped: could not reach the update server") } && started(1), log.toString())
        }
    }

    @Test
    fun `rollback blocks the current build, starts the previous one and is not offered it again`() {
        TestSite(dir).use { site ->
            val assets = mapOf("assets.bin" to ByteArray(3000) { it.toByte() })
            site.publishBuild(1, assets)
            install(site)
            site.publishBuild(2, assets)
            install(site)
            // The installed build's copy of the shared file is reused, not downloaded.
            assertTrue("assembled build 2: 1 file(s) downloaded, 1 reused" in log, log.toString())

            assertEquals(0, app(site, "--rollback"))

            assertTrue(started(1), log.toString())
            assertEquals(setOf(2), store(site).readState().blocked)
            val again = install(site)
            assertTrue(again is UpdateResult.Skipped && "rolled back" in again.reason, again.toString())
        }
    }

    @Test
    fun `no-update starts the installed build without asking the server`() {
        TestSite(dir).use { site ->
            site.publishBuild(1)
            install(site)
            site.requests.clear()

            assertEquals(0, app(site, "--no-update"))

            assertTrue(started(1) && site.requests.isEmpty(), "$log ${site.requests}")
        }
    }

    @Test
    fun `a downloaded build that fails to start is discarded and fetched again once`() {
        TestSite(dir).use { site ->
            site.publishBuild(1)
            val version = (install(site) as UpdateResult.Updated).version
            // Same size, other bytes: only the child's full hash check sees it.
            val jar = version.path(version.manifest.files.single())
            val bytes = Files.readAllBytes(jar)
            bytes[bytes.size / 2] = (bytes[bytes.size / 2] + 1).toByte()
            Files.write(jar, bytes)

            assertEquals(0, app(site))

            assertTrue(log.any { it.startsWith("could not start build 1") && "does not match its hash" in it }, log.toString())
            assertTrue("repairing build 1 with a fresh update" in log && started(1), log.toString())
        }
    }

    @Test
    fun `refusals exit 2`() {
        TestSite(dir).use { site ->
            val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
            val unkeyed = listOf(java, "-cp", System.getProperty("java.class.path"), "com.obnoria.launcher.LauncherKt")
            val (noKey, noKeyOutput) = site.runLauncher("--headless", "--data-dir=$data", command = unkeyed)
            assertEquals(2, noKey)
            assertTrue("built without an update key" in noKeyOutput, noKeyOutput)

            val badCommand = site.launcherCommand("manifestUrl=http://updates.example/manifest.json\n")
            val (bad, badOutput) = site.runLauncher("--headless", "--data-dir=$data", command = badCommand)
            assertEquals(2, bad)
            assertTrue("bad launcher.properties" in badOutput, badOutput)

            assertEquals(2, app(site, "--no-update"))
            assertTrue("no verified game version on this PC" in log)
        }
    }

    @Test
    fun `the window's Play now button starts the installed build while the server does not answer`() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)")
        TestSite(dir).use { site ->
            site.publishBuild(1)
            install(site)
            // A server that takes the connection and never answers.
            ServerSocket().use { silent ->
                silent.bind(InetSocketAddress("127.0.0.1", 0))
                val window = ProgressWindow.open()
                val config = LauncherConfig("dev", java.net.URI("http://127.0.0.1:${silent.localPort}/manifest.json"), site.keys)
                var code = -1
                val run = Thread {
                    code = LauncherApp(
                        config, LaunchOptions(), store(site), window,
                        ProcessGameStarter(data, { log += it }, site.launcherCommand()), { log += it },
                    ).run()
                }
                run.start()
                Thread.sleep(2_500) // the button shows 1.5 s after the update allows a skip
                val frame = Frame.getFrames().single { it.isShowing && it.title == "New School 99" }
                val robot = Robot()
                robot.mouseMove(frame.locationOnScreen.x + 478, frame.locationOnScreen.y + 195)
                robot.mousePress(InputEvent.BUTTON1_DOWN_MASK)
                robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
                run.join(30_000)
                window.close()

                assertEquals(0, code)
                assertTrue("update skipped: update check skipped by the player" in log && started(1), log.toString())
            }
        }
    }

    @Test
    fun `manifest tool makes, bundles and verifies, and keygen keeps an existing key`() {
        TestSite(dir).use { site ->
            val refused = runCatching {
                ManifestTool.run(listOf("keygen", "--private", "${site.privateKey}", "--public", "${dir.resolve("new.pub")}")) {}
            }.exceptionOrNull()
            assertTrue(refused is IllegalArgumentException && "refusing to overwrite" in refused.message!!)

            val bundle = dir.resolve("bundle")
            site.publishBuild(1, mapOf("assets.bin" to ByteArray(100) { it.toByte() }), "--bundle", "$bundle")
            val verify = listOf("verify", "--manifest", "${site.publish.resolve("manifest.json")}", "--public-key", "${site.publicKey}")
            assertEquals(0, ManifestTool.run(verify + listOf("--publish", "${site.publish}")) {})
            assertEquals(0, ManifestTool.run(verify + listOf("--dir", "$bundle")) {})

            Files.write(bundle.resolve("lib/assets.bin"), ByteArray(100))
            val out = mutableListOf<String>()
            assertEquals(1, ManifestTool.run(verify + listOf("--dir", "$bundle"), out::add))
            assertTrue("  lib/assets.bin: wrong hash" in out, out.toString())
            assertFalse(out.any { "client-1.jar" in it })
        }
    }
}
