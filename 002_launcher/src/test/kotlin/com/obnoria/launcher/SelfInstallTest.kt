/*
 * Tests launcher 5 installing itself into a program set up with launcher 1, running on trial, and
 * being confirmed or put back. Program installs the program with a shell script and publishes
 * build 2 carrying launcher 5 and a texture pack. It offers start (run the installed executable),
 * versionDir (install build 2 through Updater) and offer (what the game calls to hand its launcher
 * to the program). The tests read the install state through readState, the .cfg text and the log
 * lines. A clean game start leads to SwapState.OK; failed trial starts or a launcher failure lead
 * to REVERTED.
 */
package com.obnoria.launcher

import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Launcher 5 installing itself over an installed launcher 1, on trial, and going back. */
class SelfInstallTest {
    @TempDir
    lateinit var dir: Path

    /**
     * A getter, so dir is read only after JUnit has injected it.
     */
    private val data get() = dir.resolve("data")
    private val log = CopyOnWriteArrayList<String>()

    /**
     * Launcher 1 installed with the stand-in installer and program launcher, and build 2 published
     * with launcher 5's tool, shipping launcher 5 and a texture pack.
     */
    private inner class Program(val site: TestSite) {
        // The executable and its jpackage-style cfg, where the installed launcher's class path
        // lives.
        val exe: Path = dir.resolve("program/NewSchool99")
        val cfg: Path = dir.resolve("program/app/NewSchool99.cfg")

        // Everything is built at construction, so each test's Program costs one install and one
        // publish.
        init {
            val app1 = TestApps.appFolder(dir.resolve("app1"), TestApps.LAUNCHER_1, site.properties())
            // The script path is relative, so the test depends on the working folder it runs in.
            val (code, output) = TestApps.run(listOf("bash", "../stubs/app/install-app.sh", "${exe.parent}", "$app1"))
            check(code == 0) { output }
            val app5 = TestApps.appFolder(dir.resolve("app5"), TestApps.LAUNCHER_5, site.properties())
            val pack = TestApps.texturePack(dir.resolve("pack"))
            // Build 2 ships launcher 5 and texture pack version 1 for programs that already have a
            // launcher installed.
            site.publishBuild(2, emptyMap(), "--launcher-lib", "$app5", "--texture-pack", "$pack", "--texture-pack-version", "1")
        }

        fun start(vararg args: String) = TestApps.run(listOf("$exe") + args)

        // !! fails the test if the executable is not recognised as an install.
        fun install() = SelfInstall.Install.of("$exe")!!

        /** Build 2's version folder, installed as a launcher does. */
        fun versionDir(): Path {
            // No log sink is passed; only the resulting version folder matters here.
            val store = VersionStore(data, null, site.keys)
            Updater(store, site.manifestUrl, site.keys).run()
            // The first candidate is the build just installed, build 2.
            return store.candidates().first().dir
        }

        /** What the game does: offer the build's launcher to the program. */
        fun offer(install: SelfInstall.Install = install(), versionDir: Path = versionDir(), running: Int = 1) =
            SelfInstall.offer(install, versionDir, site.config(), running, SelfInstall::checkIsolated)
    }

    @Test
    fun `launcher 1 installs a build from launcher 5's tool, whose game installs launcher 5, which runs on trial and is confirmed`() {
        TestSite(dir).use { site ->
            val program = Program(site)
            // Launcher 1 installs build 2, and the game it starts offers launcher 5 to the
            // program.
            val (code, output) = program.start("--headless", "--data-dir=$data")
            assertEquals(0, code, output)
            val game = Files.readString(data.resolve("logs/client.log"))
            assertTrue("stand-in game build 2 args [] ns99.launcher.version=1" in game, game)
            // The installed folder is "5-" followed by 12 hex digits.
            assertTrue(Regex("installed launcher 5 \\(5-[0-9a-f]{12}\\) from build 2; it starts next time").containsMatchIn(game), game)
            val folder = program.install().readState().folder!!
            // The program's cfg now points at that folder, so the next start runs launcher 5.
            assertEquals(folder, LauncherCfg.folder(Files.readString(program.cfg)))

            val (again, againOutput) = program.start("--headless", "--data-dir=$data")
            assertEquals(0, again, againOutput)
            // The second start runs launcher 5 on its first trial start. The game starting during
            // that run confirms it.
            assertTrue("launcher update $folder on trial (start 1 of 3)" in againOutput, againOutput)
            assertTrue("launcher 5, profile public" in againOutput && "launcher update $folder confirmed" in againOutput, againOutput)
            assertEquals(SwapState.OK, program.install().readState().state)
        }
    }

    @Test
    fun `three starts without the game put the installer's launcher back at the fourth, and that folder is not installed again`() {
        TestSite(dir).use { site ->
            val program = Program(site)
            // Saved so that the revert can be compared with it exactly.
            val original = Files.readString(program.cfg)
            assertTrue(program.offer().installed)
            val folder = program.install().readState().folder!!
            // An empty data folder together with --no-update means no build is installed, so the
            // game never starts and each run exits with 2.
            val empty = dir.resolve("empty")

            // Each of the MAX_TRIAL_STARTS starts stays on trial and shows its count, 1 of 3 up to
            // 3 of 3.
            repeat(SelfInstall.MAX_TRIAL_STARTS) { n ->
                val (code, output) = program.start("--headless", "--no-update", "--data-dir=$empty")
                assertEquals(2, code, output)
                assertTrue("stays on trial: the game did not start (start ${n + 1} of 3)" in output, output)
            }
            // The next start, the fourth, reverts to the installer's launcher, which then runs and
            // exits 0.
            val (code, output) = program.start("--headless", "--no-update", "--data-dir=$empty")

            assertEquals(0, code, output)
            assertTrue("started the launcher before it again" in output, output)
            assertEquals(original, Files.readString(program.cfg))
            val state = program.install().readState()
            // The reverted folder is recorded as blocked, so a later offer of the same folder is
            // refused.
            assertTrue(state.state == SwapState.REVERTED && folder in state.blocked, state.toString())
            assertEquals("skipped: launcher $folder failed to start on this PC before", program.offer().text)
            // The program started again is launcher 1; let it finish before the folder goes.
            val deadline = System.currentTimeMillis() + 20_000
            // Polls every 100 ms for up to 20 s. A missing log file counts as not yet written.
            while (System.currentTimeMillis() < deadline &&
                runCatching { "launcher 1, profile" in Files.readString(empty.resolve("logs/launcher.log")) }.getOrDefault(false).not()
            ) Thread.sleep(100)
            // One more second after launcher 1's line appears, before the test returns.
            Thread.sleep(1_000)
        }
    }

    @Test
    fun `a launcher failure puts the installer's launcher back at once`() {
        TestSite(dir).use { site ->
            val program = Program(site)
            val original = Files.readString(program.cfg)
            program.offer()
            val install = program.install()
            val folder = install.readState().folder!!
            // The jar inside the installed folder, which the trial is begun with.
            val ownJar = install.launcherDir.resolve("$folder/ns99-launcher.jar")

            val trial = SelfInstall.Trial.begin({ log += it }, "${program.exe}", ownJar, data)!!

            // A launcher failure ends the trial at once, without waiting for further starts, and
            // restores the cfg.
            assertTrue(trial.finish(SelfInstall.Trial.Ending.LAUNCHER_FAILED))
            assertEquals(original, Files.readString(program.cfg))
            assertEquals(SwapState.REVERTED, install.readState().state)
        }
    }

    @Test
    fun `the launcher is skipped when the build ships none or another version, the running one is as new, another holds the lock, or the program starts another main class`() {
        TestSite(dir).use { site ->
            val program = Program(site)
            val versionDir = program.versionDir()
            val manifest = SignedManifest.open(Files.readAllBytes(versionDir.resolve("manifest.json")), site.keys).manifest
            // Writes a changed copy of the manifest, signed with the site's private key, into its
            // own folder, so offer reads a validly signed but altered build.
            fun signed(name: String, changed: UpdateManifest): Path = dir.resolve(name).also {
                Files.createDirectories(it)
                Files.write(it.resolve("manifest.json"), SignedManifest.sign(changed, UpdateKeys.readPrivateKey(site.privateKey), site.keys.first()))
            }

            assertEquals("skipped: build 2 ships no launcher", program.offer(versionDir = signed("none", manifest.copy(launcher = null))).text)
            val six = signed("six", manifest.copy(launcher = manifest.launcher!!.copy(version = 6)))
            // The bundle claims version 6, but its code reports 5, so the mismatch stops the
            // install.
            assertEquals("skipped: the shipped launcher says version 6, its code is 5", program.offer(versionDir = six).text)
            // With launcher 5 already running, the same version is not installed again.
            assertEquals("skipped: launcher 5 is running and the build ships launcher 5", program.offer(versionDir = versionDir, running = 5).text)
            val install = program.install()
            Files.createDirectories(install.launcherDir)
            // Holding the lock file in this process makes offer see another installer at work.
            FileChannel.open(install.launcherDir.resolve(SelfInstall.LOCK_FILE), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use {
                it.lock().use { assertEquals("skipped: another New School 99 is installing the launcher", program.offer(versionDir = versionDir).text) }
            }
            // Changing the main class makes the program's cfg no longer start this launcher, so
            // offer refuses to touch it.
            Files.writeString(program.cfg, Files.readString(program.cfg).replace("app.mainclass=com.obnoria.launcher.LauncherKt", "app.mainclass=other.Main"))
            assertEquals(
                "skipped: the installed program starts 'other.Main', not 'com.obnoria.launcher.LauncherKt'",
                program.offer(versionDir = versionDir).text,
            )
        }
    }

    @Test
    fun `the installer's launcher clears leftover launcher folders, but not while another process holds the install lock`() {
        // A minimal program: an empty executable and a cfg with only the installer's class path
        // line.
        val exe = dir.resolve("program/NewSchool99")
        Files.createDirectories(exe.resolveSibling("app"))
        Files.writeString(exe, "")
        Files.writeString(exe.resolveSibling("app/NewSchool99.cfg"), "app.classpath=\$APPDIR/ns99-launcher.jar\n")
        // Placed by an install that has not activated it yet.
        val placed = Files.createDirectories(exe.resolveSibling("app/launcher/5-0123456789ab"))
        // A trial begun with no launcher jar of its own, as the installer's launcher is.
        fun begin() = SelfInstall.Trial.begin({ log += it }, "$exe", null, data)

        // While the install lock is held, begin leaves the placed folder alone.
        FileChannel.open(placed.resolveSibling(SelfInstall.LOCK_FILE), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use {
            it.lock().use { begin() }
        }
        assertTrue(Files.isDirectory(placed))
        // Once the lock is released, begin removes the leftover folder.
        begin()
        assertFalse(Files.exists(placed))
    }

    @Test
    fun `in the overlay layout active txt under the data folder names the launcher, which runs on trial from there`() {
        TestSite(dir).use { site ->
            val program = Program(site)
            // An empty file is enough for Install.of to accept the path in overlay layout.
            val appImage = dir.resolve("NewSchool99.AppImage").also { Files.writeString(it, "") }
            // In overlay mode the state and the launcher folders live under the data folder, not
            // beside the executable.
            val overlay = SelfInstall.Install.of("$appImage", data, overlay = true)!!

            val outcome = program.offer(overlay)

            assertTrue(outcome.installed, outcome.text)
            val folder = overlay.readState().folder!!
            // parseOverlayEntries yields the folder and its jar list, whose first entry must be
            // the launcher jar.
            val active = SelfInstall.parseOverlayEntries(Files.readString(data.resolve("launcher/active.txt")))!!
            assertEquals(folder to "ns99-launcher.jar", active.first to active.second.first())
            val trial = SelfInstall.Trial.begin({ log += it }, "$appImage", data.resolve("launcher/$folder/ns99-launcher.jar"), data, overlay = true)
            assertTrue(trial != null && "launcher update $folder on trial (start 1 of 3)" in log, log.toString())
            // A clean ending confirms the trial, and the state becomes OK.
            trial!!.finish(SelfInstall.Trial.Ending.CLEAN)
            assertEquals(SwapState.OK, overlay.readState().state)
        }
    }
}
