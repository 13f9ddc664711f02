/*
 * Exercises the jobs that launcher 5 added. They are waiting for an old game process, holding the
 * game's jars open, resuming broken downloads, and reporting files removed or locked after saving.
 * The rest are the required-update dialog flow, the progress window's question, and the manifest
 * and texture pack tools. Most tests publish builds on a TestSite, then run Updater or LauncherApp
 * in process against its manifest URL and keys. Each call gets its own VersionStore on the same
 * data folder. Every component logs into log, and URL opens land in opened, so assertions read
 * what the launcher said and what it tried to open.
 */
package com.obnoria.launcher

import com.obnoria.launcher.tools.ManifestTool
import com.obnoria.launcher.tools.TexturePackTool
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Robot
import java.awt.event.InputEvent
import java.io.IOException
import java.net.URI
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The jobs launcher 5 added to launcher 1's, through its own classes. */
class Launcher5JobsTest {
    /**
     * The test framework injects this only after construction, which is why the members below that
     * use it are getters or functions rather than initialised vals.
     */
    @TempDir
    lateinit var dir: Path

    /**
     * A getter, not a val. A val initialiser would read the lateinit dir before JUnit set it and
     * throw.
     */
    private val data get() = dir.resolve("data")
    /**
     * A thread-safe list, so messages logged from other threads can be appended while a test
     * iterates over it.
     */
    private val log = CopyOnWriteArrayList<String>()
    private val opened = mutableListOf<String>()

    /**
     * Each call builds a new VersionStore over the same data folder, so installed builds carry
     * over between calls through the disk, not through the object.
     */
    private fun store(site: TestSite) = VersionStore(data, null, site.keys) { log += it }

    private fun updater(site: TestSite) = Updater(store(site), site.manifestUrl, site.keys, log = { log += it })

    /**
     * The exit code of a full launcher run. It uses the parsed command-line options, a game
     * starter that runs the site's launcher command, and URL opens recorded in opened.
     */
    private fun app(site: TestSite, config: LauncherConfig, progress: Progress, vararg args: String): Int =
        LauncherApp(
            config, LaunchOptions.parse(arrayOf(*args)), store(site), progress,
            ProcessGameStarter(data, { log += it }, site.launcherCommand()), { log += it }, openUrl = { opened += it },
        ).run()

    /** Answers the questions in turn, then dismisses them. */
    private class Answers(vararg picks: Int) : Progress {
        val asked = mutableListOf<String>()
        // Answers are used up in order. Once they run out, removeFirstOrNull gives null and choose
        // returns -1, the value for a dismissed question.
        private val picks = ArrayDeque(picks.toList())

        override fun choose(title: String, message: String, options: List<String>): Int {
            asked += title
            return picks.removeFirstOrNull() ?: -1
        }
    }

    @Test
    fun `start waits for the old game and hands the game its relaunch command and manifest address`() {
        TestSite(dir).use { site ->
            site.publishBuild(1)
            // A process that lives about two seconds. The launcher is given its pid and must wait
            // for it to exit before starting the game.
            val old = ProcessBuilder("sleep", "2").start()

            // The trailing "x" is an ordinary argument. It has to survive into the relaunch
            // command the game receives.
            val (code, output) = site.runLauncher("--headless", "--data-dir=$data", "--wait-pid=${old.pid()}", "x")

            assertEquals(0, code, output)
            assertTrue("Closing the old version" in output && !old.isAlive, output)
            val line = Files.readAllLines(data.resolve("logs/client.log")).first { it.startsWith("stand-in game build 1") }
            // The relaunch value sits between its own property name and the manifestUrl property,
            // so it is cut out by those two markers.
            val relaunch = line.substringAfter("ns99.launcher.relaunch=").substringBefore(" ns99.launcher.manifestUrl=")
            // The decoded relaunch command is the launcher command plus the launcher's arguments,
            // with --wait-pid absent.
            assertEquals(site.launcherCommand() + listOf("--headless", "--data-dir=$data", "x"), Relaunch.decode(relaunch))
            assertTrue(line.endsWith("ns99.launcher.manifestUrl=${site.manifestUrl}"), line)
        }
    }

    @Test
    fun `the game's jars are held open while it runs`() {
        TestSite(dir).use { site ->
            site.publishBuild(1)
            // The cast fails the test if the update ended in any other way.
            val version = (updater(site).run() as UpdateResult.Updated).version

            val prepared = GameRunner.prepare(version.dir, site.keys)

            // The jar list follows the manifest's class path order, with each entry mapped to its
            // path inside the version folder.
            assertEquals(version.manifest.classpath.map(version::path), prepared.jars)
            assertTrue(prepared.held.isNotEmpty() && prepared.held.all { it != null && it.isOpen })
            // Closes the handles that prepare opened, before the temporary folder is removed.
            LaunchHandle.release(prepared.held)
        }
    }

    @Test
    fun `a download that breaks off is resumed, and kept for the next start when it keeps breaking`() {
        TestSite(dir).use { site ->
            site.publishBuild(1)
            // The site cuts the next two downloads off at TestSite.BREAK_AT bytes.
            site.breaks.set(2)
            // A zero pause keeps the retries immediate.
            val updater = updater(site).apply { retryPauseMillis = 0 }
            assertTrue(updater.run() is UpdateResult.Updated, log.toString())
            // After two breaks of BREAK_AT bytes each, the third request resumes from 2 ×
            // BREAK_AT, using an open-ended Range.
            assertTrue(site.requests.any { it.endsWith("bytes=${2 * TestSite.BREAK_AT}-") }, site.requests.toString())

            site.publishBuild(2)
            // Every try now breaks, so all DOWNLOAD_TRIES attempts fail.
            site.breaks.set(Updater.DOWNLOAD_TRIES)
            val failed = updater.run() as UpdateResult.Failed
            assertTrue(failed.hint.startsWith("What arrived is kept"), failed.toString())
            val part = VersionStore.listChildren(data.resolve("downloads")).single()
            // Each failed try added BREAK_AT bytes to the single kept part, so the file holds
            // DOWNLOAD_TRIES × BREAK_AT bytes for the next start to resume.
            assertEquals(Updater.DOWNLOAD_TRIES * TestSite.BREAK_AT.toLong(), Files.size(part))
        }
    }

    @Test
    fun `a file removed or locked right after it was saved is reported with its hint`() {
        TestSite(dir).use { site ->
            site.publishBuild(1)
            // The hook deletes each file as soon as it is saved, and the first file affected is
            // client-1.jar.
            val removed = updater(site).apply { afterDownload = { Files.delete(it) } }.run() as UpdateResult.Failed
            assertTrue("client-1.jar was removed or changed right after it was saved" in removed.reason, removed.toString())
            assertTrue(removed.hint.isNotEmpty())

            // Linking always fails, so the copy path runs. The copy then fails as a locked file,
            // and the single zero delay keeps the retry immediate.
            val locked = updater(site).apply {
                retryDelaysMillis = listOf(0)
                linkFile = { _, _ -> throw IOException("no links here") }
                copyFile = { _, dest -> throw FileSystemException("$dest", null, "locked") }
            }.run() as UpdateResult.Failed
            assertTrue(locked.reason.startsWith("client-1.jar is locked by another program"), locked.toString())
            assertTrue("exclusion" in locked.hint)
        }
    }

    @Test
    fun `a required update runs first, offers Retry, Get help and Close when the server is away, and sends a too old launcher to the site`() {
        TestSite(dir).use { site ->
            site.publishBuild(1)
            // Installs build 1 first, so publishing build 2 makes an update available for the
            // required-update run.
            updater(site).run()
            site.publishBuild(2)
            // --update-required=1 with build 2 on offer: the update runs before the game, and the
            // game starts from build 2.
            assertEquals(0, app(site, site.config(), Progress.NONE, "--update-required=1"))
            assertTrue(log.any { it.startsWith("game started from build 2 ") }, log.toString())

            // Port 1 on loopback refuses the connection.
            val away = LauncherConfig("dev", URI("http://127.0.0.1:1/manifest.json"), site.keys)
            // Get help is picked first, then 2, the third of the Retry, Get help and Close
            // answers.
            val answers = Answers(LauncherApp.ANSWER_HELP, 2)
            log.clear()
            assertEquals(0, app(site, away, answers, "--update-required=2"))
            // The same question is asked twice: picking Get help opens the link and asks again,
            // and the second answer closes it.
            assertEquals(List(2) { "Couldn't download the update" }, answers.asked)
            assertEquals(listOf(LauncherApp.DISCORD_INVITE), opened)
            // With the server away and the required update missing, no game is started.
            assertFalse(log.any { it.startsWith("game started") }, log.toString())
            // Headless, the question is dismissed, which counts as Close.
            assertEquals(0, app(site, away, LogProgress {}, "--update-ready", "--update-required=2"))
            assertFalse(log.any { it.startsWith("game started") }, log.toString())

            // Build 3 needs launcher 6 or newer, which this launcher is not.
            site.publishBuild(3, emptyMap(), "--min-launcher", "6")
            val tooOld = Answers(0)
            assertEquals(0, app(site, site.config(), tooOld, "--update-required=2"))
            assertEquals(listOf("A new launcher is needed"), tooOld.asked)
            // Answering 0 to the too-old question opens the website as the last URL.
            assertEquals(LauncherApp.WEBSITE, opened.last())
        }
    }

    @Test
    fun `the window's question is painted in it, grows it and waits for a click`() {
        // The test is skipped unless a display is available.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)")
        val window = ProgressWindow.open()
        // -2 is a value choose never returns (picks are 0 and up, and -1 is a dismissal), so it
        // shows whether the thread finished.
        var picked = -2
        // choose blocks until a button is clicked, so it runs off the test thread.
        val asking = Thread {
            picked = window.choose("Couldn't download the update", LauncherApp.UNREACHABLE_MESSAGE + "\n\nmore ".repeat(4), LauncherApp.REQUIRED_ANSWERS)
        }
        asking.start()
        // Gives the window a second to appear and lay out the question before it is measured.
        Thread.sleep(1_000)
        val frame = Frame.getFrames().single { it.isShowing && it.title == "New School 99" }
        // The long message must have grown the window above 230 px, and the question must still be
        // waiting.
        assertTrue(frame.height > 230 && asking.isAlive, "height ${frame.height}")
        // "Get help" is the middle button, 104 px wide, right of centre, 54 px above the bottom.
        val robot = Robot()
        // The click lands 370 px from the window's left edge and 38 px above its bottom edge.
        robot.mouseMove(frame.locationOnScreen.x + 370, frame.locationOnScreen.y + frame.height - 38)
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK)
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
        // A bounded join, so a click that misses cannot hang the test.
        asking.join(5_000)
        window.close()
        // 1 is the index of Get help in REQUIRED_ANSWERS.
        assertEquals(1, picked)
    }

    @Test
    fun `manifest tool 5 ships the launcher, a texture pack and a renderer rule, and changes them in place`() {
        TestSite(dir).use { site ->
            val app = TestApps.appFolder(dir.resolve("app5"), TestApps.LAUNCHER_5, site.properties())
            val pack = TestApps.texturePack(dir.resolve("pack"))
            val out = site.publishBuild(
                1, emptyMap(), "--launcher-lib", "$app", "--texture-pack", "$pack", "--texture-pack-version", "3",
                "--rdna4-form", "safe", "--rdna4-multi", "off", "--amd-form", "noshadows",
            )
            assertTrue("min launcher 1; ships launcher 5 (2 jars) for existing installs" in out, out.toString())
            val manifestFile = site.publish.resolve("manifest.json")
            // Re-reads and checks the signature of the file on disk on every call, so each
            // assertion sees what the tool last wrote.
            fun opened() = SignedManifest.open(Files.readAllBytes(manifestFile), site.keys).manifest
            assertEquals(mapOf("rdna4" to "safe", "rdna4multi" to "off", "amd" to "noshadows"), opened().renderer)
            assertEquals("launcher/ns99-launcher.jar", opened().launcher!!.classpath.first())

            val signing = listOf("--manifest", "$manifestFile", "--key", "${site.privateKey}", "--public-key", "${site.publicKey}")
            // Setting amd to default removes the amd key from the rule, while the other two keys
            // stay.
            assertEquals(0, ManifestTool.run(listOf("set-rule") + signing + listOf("--amd-form", "default")) {})
            val pack4 = listOf("--publish", "${site.publish}", "--texture-pack", "$pack", "--texture-pack-version", "4")
            // set-pack re-signs the manifest in place with texture pack version 4.
            assertEquals(0, ManifestTool.run(listOf("set-pack") + signing + pack4) {})
            assertEquals(mapOf("rdna4" to "safe", "rdna4multi" to "off"), opened().renderer)
            assertEquals(4, opened().texturePack!!.version)

            val verify = listOf("verify", "--manifest", "$manifestFile", "--public-key", "${site.publicKey}", "--publish", "${site.publish}")
            assertEquals(0, ManifestTool.run(verify) {})
            val index = site.publish.resolve("files/${opened().texturePack!!.index}")
            // Deletes the first blob named in the pack's index, so verify has a file to miss.
            Files.delete(site.publish.resolve("files/${TexturePackTool.parseIndex(Files.readAllBytes(index)).first().blob}"))
            val lines = mutableListOf<String>()
            // verify exits 1 and reports the missing blob on its own indented line.
            assertEquals(1, ManifestTool.run(verify, lines::add))
            assertTrue("  texture pack 1.rgb: missing" in lines, lines.toString())

            // --remove drops the texture pack block from the manifest, and the block reads back as
            // null.
            assertEquals(0, ManifestTool.run(listOf("set-pack") + signing + listOf("--publish", "${site.publish}", "--remove")) {})
            assertNull(opened().texturePack)
        }
    }

    @Test
    fun `the texture pack tool writes the blobs and the index and prints the reference, and exits 1 on bad input`() {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        // The tool runs in a separate JVM with the test's class path, so its real exit code and
        // output are seen.
        val tool = listOf(java, "-cp", System.getProperty("java.class.path"), "com.obnoria.launcher.tools.TexturePackToolKt")
        val files = dir.resolve("files")
        val pack = TestApps.texturePack(dir.resolve("pack"))

        val (code, output) = TestApps.run(tool + listOf("--source", "$pack", "--version", "7", "--files", "$files"))
        assertEquals(0, code, output)
        // The JSON reference comes before the "texture pack:" summary line, so it is cut off there
        // and parsed.
        val ref = Json.parse(output.substringBefore("\ntexture pack:")) as Map<*, *>
        // JSON integers come back from Json.parse as Long, hence 7L.
        assertEquals(7L, ref["version"])
        assertEquals(3, VersionStore.listChildren(files).size)
        // indexSize must equal the size of the index file it names.
        assertEquals(ref["indexSize"], Files.size(files.resolve(ref.str("index"))))

        val (bad, badOutput) = TestApps.run(tool + listOf("--source", "${dir.resolve("none")}", "--version", "7", "--files", "$files"))
        assertEquals(1, bad)
        // A missing source folder makes the tool exit with code 1, with a message prefixed
        // "texture-pack:".
        assertTrue(badOutput.startsWith("texture-pack: no texture pack folder"), badOutput)
    }
}
