package com.obnoria.launcher

import java.io.IOException
import java.net.URLClassLoader
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.jar.JarFile
import kotlin.io.path.name

/**
 * Installs a downloaded launcher and takes a broken one back.
 *
 * A newer launcher only starts on the next run, after this run has verified and placed it. The class
 * path and main class live in the installed program's settings file (`<App>.cfg`); after an update the
 * recorded class path points inside a numbered folder under `<appDir>/launcher`, and the next run
 * starts that launcher.
 *
 * Each launcher file is hashed against the signed manifest, the placed files must themselves report
 * the expected launcher code version, and only a complete, checked folder is recorded for the next
 * launch.
 */
object SelfInstall {
    /** The system property jpackage sets to the running program's path. */
    const val APP_PATH_PROPERTY = "jpackage.app-path"

    /** A `true` value forces the overlay layout. */
    const val OVERLAY_PROPERTY = "ns99.launcher.overlay"

    /** The file naming the active launcher in the overlay layout. */
    const val ACTIVE_FILE = "active.txt"
    /**
     * The only main class an overlay install accepts.
     */
    private const val LAUNCHER_MAIN_CLASS = "com.obnoria.launcher.LauncherKt"

    /** The folder under the program's folder that holds the launcher folders. */
    const val FOLDER = "launcher"

    /** The trial state file. */
    const val STATE_FILE = "swap.json"

    /** Held while a launcher is being installed, so two processes never install at once. */
    const val LOCK_FILE = "swap.lock"

    /** A new launcher that has not had a clean start after this many starts is put back. */
    const val MAX_TRIAL_STARTS = 3

    /** The class whose `check` is loaded from the placed launcher files. */
    const val ENTRY_CLASS = "com.obnoria.launcher.SelfInstall"

    /** A launcher folder name: the launcher version and a hash of its files. */
    private val FOLDER_NAME = Regex("""^[0-9]{1,4}-[0-9a-f]{12}$""")

    /**
     * This starts with a dot, so a staging folder name never matches FOLDER_NAME.
     */
    private const val TEMP_PREFIX = ".staging-"

    /** Whether [name] is a launcher folder name. */
    fun isFolderName(name: String): Boolean = FOLDER_NAME.matches(name)

    /**
     * Whether [exe] runs in the overlay layout: forced by [overlayProp], or [exe] is the AppImage
     * named by [appImageEnv].
     */
    fun isOverlayInstall(
        exe: Path,
        overlayProp: String? = System.getProperty(OVERLAY_PROPERTY),
        appImageEnv: String? = System.getenv("APPIMAGE"),
    ): Boolean {
        // A null property is not "true" and reads as false.
        if (overlayProp.equals("true", ignoreCase = true)) return true
        val appImage =
            appImageEnv
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { runCatching { Paths.get(it).toAbsolutePath().normalize() }.getOrNull() }
        // Paths are compared after normalising only; symbolic links are not resolved.
        return appImage != null && appImage == exe.toAbsolutePath().normalize()
    }

    /** The complete overlay `active.txt` payload: one `folder/jar` line per JAR, in classpath order. */
    fun formatOverlayEntries(
        folder: String,
        jars: List<String>,
    ): String = jars.joinToString("\n", postfix = if (jars.isEmpty()) "" else "\n") { "$folder/$it" }

    /**
     * The folder and JAR names in an overlay `active.txt`, or null when it names nothing or is
     * malformed. Blank lines and `#` comments are skipped; every entry must be `folder/jar`, all in
     * one folder.
     */
    fun parseOverlayEntries(text: String): Pair<String, List<String>>? {
        // For "# c\n\n5-0123456789ab/a.jar\n" only "5-0123456789ab/a.jar" remains.
        val entries = text.lineSequence().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.toList()
        if (entries.isEmpty()) return null
        var folder: String? = null
        val jars = ArrayList<String>(entries.size)
        for (entry in entries) {
            val slash = entry.indexOf('/')
            // This rejects a missing slash (-1), a leading slash (0) and any second slash.
            if (slash <= 0 || entry.indexOf('/', slash + 1) >= 0) return null
            val entryFolder = entry.substring(0, slash)
            val jar = entry.substring(slash + 1)
            if (!isFolderName(entryFolder) || !isJarName(jar)) return null
            if (folder == null) {
                folder = entryFolder
            } else if (folder != entryFolder) {
                return null
            }
            jars += jar
        }
        // The folder is never null here, because at least one entry passed.
        return folder?.let { it to jars }
    }

    /**
     * Whether [name] is a plain JAR file name. It is checked before it is joined onto a path: a name
     * like "../" must never reach the class path.
     */
    fun isJarName(name: String): Boolean =
        name.endsWith(".jar") && name.length > 4 && !name.startsWith(".") &&
            name.none { it == '/' || it == '\\' || it == ':' }

    /** The folder holding the program's settings and bundled launcher, or null outside an install. */
    fun appDirOf(appPath: String?): Path? = Install.of(appPath, overlay = false)?.appDir

    /**
     * The folder name for a build's launcher: its version and a hash of the launcher's file names and
     * their signed hashes.
     */
    fun folderName(
        bundle: LauncherBundle,
        manifest: UpdateManifest,
    ): String {
        // One line per class path entry, "<entry> <sha256>", joined by newlines. An entry missing
        // from the manifest hashes as the text "null". The name is the version, a dash and the
        // first 12 characters of the hash text, e.g. "5-" plus 12 characters.
        val identity =
            bundle.classpath.joinToString("\n") { "$it ${manifest.file(it)?.sha256}" }
                .toByteArray(Charsets.UTF_8)
        return "${bundle.version}-${Hashes.sha256(identity).take(12)}"
    }

    /** Installs the launcher of the build in `--version-dir`. A non-blank `--app-path` beats the ambient APPIMAGE. */
    @JvmStatic
    fun install(args: Array<String>): String {
        // The first matching argument wins. Everything after its first '=' is the value, so
        // "--app-path=a=b" gives "a=b".
        fun arg(name: String): String? = args.firstOrNull { it.startsWith("--$name=") }?.substringAfter('=')

        val versionDir =
            arg("version-dir")?.let(Paths::get)
                ?: throw IllegalArgumentException("--version-dir is required")
        val install =
            Install.of(arg("app-path")?.takeIf { it.isNotBlank() } ?: System.getenv("APPIMAGE"))
                ?: return "skipped: not started from an installed New School 99"
        // A missing or non-numeric value counts as launcher 1.
        val running = arg("running")?.toIntOrNull() ?: 1
        return offer(install, versionDir, LauncherConfig.load(), running, ::checkIsolated).text
    }

    /** What an offer did, and a line saying so. */
    class Outcome(val installed: Boolean, val text: String)

    /**
     * Where one installed program keeps its settings and its launchers.
     *
     * @property exe the installed program's executable
     * @property appDir the program's folder, the parent of [launcherDir]
     * @property cfg the settings file the launcher rewrites
     */
    open class Install(val exe: Path, val appDir: Path, val cfg: Path) {
        /** The folder holding the launcher folders and the trial state. */
        val launcherDir: Path get() = appDir.resolve(FOLDER)

        /** The trial state file inside [launcherDir]. */
        val stateFile: Path get() = launcherDir.resolve(STATE_FILE)

        /** The trial state, or the default when the file is missing or unreadable. */
        fun readState(): SwapState =
            try {
                // Any read or parse failure gives the default state, the same as a missing file.
                if (Files.isRegularFile(stateFile)) {
                    SwapState.parse(Files.readString(stateFile))
                } else {
                    SwapState()
                }
            } catch (_: Exception) {
                SwapState()
            }

        /** Writes the trial state atomically. */
        fun writeState(state: SwapState) {
            Files.createDirectories(launcherDir)
            val tmp = launcherDir.resolve("$STATE_FILE.tmp")
            Files.writeString(tmp, state.toJson())
            VersionStore.moveReplacing(tmp, stateFile)
        }

        /**
         * The settings file exactly as written, as Latin-1 text: that charset decodes every byte to
         * exactly one char, so the file round-trips byte for byte.
         */
        open fun readCfg(): String = String(Files.readAllBytes(cfg), Charsets.ISO_8859_1)

        /** Replaces the settings file atomically and verifies it reads back as written. */
        open fun writeCfg(text: String) {
            // The temporary file is written beside the settings file, so the move stays in one
            // folder.
            val tmp = cfg.resolveSibling("${cfg.fileName}.ns99.tmp")
            Files.write(tmp, text.toByteArray(Charsets.ISO_8859_1))
            VersionStore.moveReplacing(tmp, cfg)
            // The settings are read back after the move, so a write that changed any byte fails
            // here.
            if (readCfg() != text) throw IOException("the launcher settings did not read back as written")
        }

        /** A reason the program cannot take this launcher build, or null when it can. */
        open fun checkCompatible(bundle: LauncherBundle): String? {
            val cfgText = readCfg()
            if (LauncherCfg.mainClass(cfgText) != bundle.mainClass) {
                return "the installed program starts '${LauncherCfg.mainClass(cfgText)}', not '${bundle.mainClass}'"
            }
            if (LauncherCfg.installerClasspath(cfgText).isEmpty()) {
                return "the installed program's settings have no class path"
            }
            return null
        }

        /** The active launcher folder, or null while the installer's own launcher runs. */
        open fun activeFolder(): String? = LauncherCfg.folder(readCfg())

        /** The active launcher's JAR names in [folder]. */
        open fun activeJars(folder: String): List<String> = LauncherCfg.jars(readCfg(), folder)

        /** Makes [folder]/[jars] the active program, or the installer-only program when null. */
        open fun activate(
            folder: String?,
            jars: List<String>,
        ) = writeCfg(if (folder != null) LauncherCfg.withLauncher(readCfg(), folder, jars) else LauncherCfg.installerOnly(readCfg()))

        companion object {
            /**
             * The install [appPath] belongs to, or null when it is not one: an `<App>.exe` with its
             * `app/<App>.cfg`, or the overlay layout under [dataDir].
             */
            fun of(
                appPath: String?,
                dataDir: Path = LauncherConfig.defaultDataDir(),
                overlay: Boolean? = null,
            ): Install? {
                if (appPath.isNullOrBlank()) return null
                val exe = runCatching { Paths.get(appPath) }.getOrNull() ?: return null
                if (!Files.isRegularFile(exe)) return null
                val absoluteExe = exe.toAbsolutePath().normalize()
                // With overlay == true the `app/<App>.cfg` layout is not tried; with false the
                // overlay layout is never returned.
                if (overlay != true) {
                    val appDir = absoluteExe.parent?.resolve("app")
                    val cfg =
                        appDir
                            ?.resolve(absoluteExe.fileName.toString().removeSuffix(".exe").removeSuffix(".EXE") + ".cfg")
                    if (appDir != null && cfg != null && Files.isRegularFile(cfg)) {
                        return Install(absoluteExe, appDir, cfg)
                    }
                }
                if (overlay == true || (overlay == null && isOverlayInstall(absoluteExe))) {
                    return OverlayInstall(absoluteExe, dataDir.toAbsolutePath().normalize())
                }
                return null
            }
        }
    }

    /**
     * The overlay layout: the active launcher folder and JARs are listed in `launcher/active.txt`
     * under [dataDir]. A missing `active.txt` reads as empty; writes create its directory.
     */
    open class OverlayInstall(
        exe: Path,
        val dataDir: Path,
    ) : Install(exe, dataDir, dataDir.resolve(FOLDER).resolve(ACTIVE_FILE)) {
        /**
         * A missing active.txt reads as "", which names no folder.
         */
        override fun readCfg(): String = if (Files.isRegularFile(cfg)) super.readCfg() else ""

        override fun writeCfg(text: String) {
            Files.createDirectories(launcherDir)
            super.writeCfg(text)
        }

        override fun checkCompatible(bundle: LauncherBundle): String? =
            if (bundle.mainClass == LAUNCHER_MAIN_CLASS) {
                null
            } else {
                "the installed program starts '$LAUNCHER_MAIN_CLASS', not '${bundle.mainClass}'"
            }

        override fun activeFolder(): String? = parseOverlayEntries(readCfg())?.first

        override fun activeJars(folder: String): List<String> =
            parseOverlayEntries(readCfg())?.takeIf { it.first == folder }?.second.orEmpty()

        override fun activate(
            folder: String?,
            jars: List<String>,
        ) = writeCfg(if (folder != null) formatOverlayEntries(folder, jars) else "")
    }

    /**
     * Places the launcher of the build in [versionDir] beside the running one and activates it for
     * the next run, on trial.
     *
     * @param running the version of the launcher doing the updating
     * @param check runs the smoke test against the placed files, and returns the launcher code
     *   version those classes report
     */
    fun offer(
        install: Install,
        versionDir: Path,
        config: LauncherConfig,
        running: Int,
        check: (List<Path>) -> Int,
    ): Outcome {
        // This returns before the manifest file is read, so a launcher without keys needs no
        // manifest.json.
        if (config.publicKeys.isEmpty()) return offerSkip("this launcher has no update key")
        val manifest =
            SignedManifest.open(Files.readAllBytes(versionDir.resolve("manifest.json")), config.publicKeys).manifest
        val shipped =
            manifest.launcher ?: return offerSkip("build ${manifest.build} ships no launcher")
        // The shipped launcher must be the launcher code version this class is.
        if (shipped.version != LauncherConfig.LAUNCHER_VERSION) {
            return offerSkip(
                "the shipped launcher says version ${shipped.version}, its code is ${LauncherConfig.LAUNCHER_VERSION}",
            )
        }
        // Only a strictly newer launcher is installed. An equal version is skipped.
        if (running >= shipped.version) {
            return offerSkip("launcher $running is running and the build ships launcher ${shipped.version}")
        }

        // The folder is named by what the signed manifest says is in it.
        val folderName = folderName(shipped, manifest)

        Files.createDirectories(install.launcherDir)
        val lockPath = install.launcherDir.resolve(LOCK_FILE)
        // The lock file is created if needed and is never deleted. tryLock gives null when another
        // process holds it. The `?:` below covers both that null and the caught exception.
        FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
            val lock =
                try {
                    channel.tryLock()
                } catch (_: OverlappingFileLockException) {
                    // This process already holds the lock.
                    null
                }
                    ?: return offerSkip("another New School 99 is installing the launcher")
            try {
                val before = install.readState()
                // A folder that once failed to start is never installed again under the same name.
                // Because the name comes from the file hashes, the same files are refused too.
                if (folderName in before.blocked) {
                    return offerSkip("launcher $folderName failed to start on this PC before")
                }
                // An incompatible launcher is skipped before any file is placed.
                install.checkCompatible(shipped)?.let(::offerSkip)?.let { return it }

                val placed = place(install, versionDir, manifest, shipped, folderName)
                // Entries are manifest paths under `launcher/`. The placed folder holds them
                // without that prefix.
                val newJars = shipped.classpath.map { it.removePrefix("launcher/") }
                // An exception from [check] leaves the trial state and settings untouched. The
                // lock is still released in the finally block.
                val reported = check(newJars.map { placed.resolve(it) })
                if (reported != shipped.version) {
                    throw UpdateException("the placed launcher reports version $reported, not ${shipped.version}")
                }

                // Activation may keep only an explicitly remembered previous launcher. A bare valid
                // class-path folder is not attested and cannot become trusted recovery state.
                val currentFolder = install.activeFolder()
                val previous =
                    when {
                        // A folder becomes the remembered previous only when the state confirms it
                        // as "ok" under this same folder name. All of its recorded JARs must also
                        // be plain JAR names.
                        currentFolder != null && currentFolder != folderName &&
                            before.state == SwapState.OK &&
                            before.folder == currentFolder -> {
                            val jars = install.activeJars(currentFolder)
                            if (jars.isEmpty() || jars.any { !isJarName(it) }) {
                                null
                            } else {
                                PreviousLauncher(
                                    currentFolder,
                                    before.version,
                                    jars,
                                )
                            }
                        }
                        // The current launcher is still unconfirmed, so its own remembered
                        // previous is carried forward. That previous is dropped if it is the
                        // folder being installed now.
                        currentFolder != null && before.folder == currentFolder -> before.previous?.takeIf { it.folder != folderName }
                        else -> null
                    }
                val write =
                    SwapState(
                        state = SwapState.TRIAL,
                        folder = folderName,
                        version = shipped.version,
                        starts = 0,
                        blocked = before.blocked,
                        note = "from build ${manifest.build}",
                        previous = previous,
                    )
                // The state is written before activation. If activation then fails, the state
                // names a folder no run starts from, so Trial.begin returns null and the running
                // launcher goes on unchanged.
                install.writeState(write)

                // Activate only after the trial identity and recovery decision are durable.
                install.activate(folderName, newJars)

                // Keeps the new, the current and the remembered previous launcher folders.
                removeOthers(install, setOfNotNull(folderName, currentFolder, previous?.folder))
                return Outcome(true, "installed launcher ${shipped.version} ($folderName) from build ${manifest.build}; it starts next time")
            } finally {
                lock.release()
            }
        }
    }

    /**
     * Puts the build's launcher files into [folderName] beside the running one, and returns where
     * that is. Every file is checked against the signed manifest.
     */
    private fun place(
        install: Install,
        versionDir: Path,
        manifest: UpdateManifest,
        shipped: LauncherBundle,
        folderName: String,
    ): Path {
        val dir = install.launcherDir.resolve(folderName)
        // A folder that already holds the verified files is used as it is; one that does not is
        // replaced.
        if (Files.isDirectory(dir) && placeMatches(shipped, manifest, dir)) return dir
        // Clear only the folder this build names.
        if (Files.exists(dir) && !VersionStore.deleteTree(dir)) {
            throw UpdateException("could not replace $dir")
        }
        // The staging name starts with TEMP_PREFIX and never matches FOLDER_NAME. A leftover is
        // never taken as a launcher, and removeOthers deletes it.
        val staging = install.launcherDir.resolve("$TEMP_PREFIX${System.nanoTime()}")
        try {
            Files.createDirectories(staging)
            for (entry in shipped.classpath) {
                val fileEntry =
                    manifest.file(entry)
                        ?: throw UpdateException("$entry is not a listed file")
                // Manifest paths use '/'; they are turned into the platform separator before
                // resolving.
                val source = versionDir.resolve(entry.replace('/', versionDir.fileSystem.separator.first()))
                val relative = entry.removePrefix("launcher/")
                val dest = staging.resolve(relative)
                Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING)
                // Size is compared first, so a short copy fails without being hashed.
                if (Files.size(dest) != fileEntry.size || Hashes.sha256(dest) != fileEntry.sha256) {
                    throw UpdateException("$entry does not match its signed hash")
                }
            }
            // The folder only appears once every file is in it.
            VersionStore.moveReplacing(staging, dir)
        } catch (failure: Throwable) {
            VersionStore.deleteTree(staging)
            throw failure
        }
        VersionStore.deleteTree(staging)
        // Verify the files where they now are.
        if (!placeMatches(shipped, manifest, dir)) {
            throw UpdateException("the placed launcher in $dir does not verify")
        }
        return dir
    }

    /** Deletes every launcher folder and leftover staging folder that [keep] does not name. */
    private fun removeOthers(
        install: Install,
        keep: Set<String>,
    ) {
        // Only launcher folder names and staging folders are removed. Other folders and all files
        // are left.
        VersionStore.listChildren(install.launcherDir)
            .filter { Files.isDirectory(it) && it.name !in keep && (isFolderName(it.name) || it.name.startsWith(TEMP_PREFIX)) }
            .forEach(VersionStore::deleteTree)
    }

    /**
     * Loads the placed [jars] in their own class loader, runs their [ENTRY_CLASS] `check`, and returns
     * the launcher code version it reports.
     */
    fun checkIsolated(jars: List<Path>): Int {
        // The application class path is not a parent, so [ENTRY_CLASS] and everything it uses
        // resolve from [jars] and not from the running launcher.
        val loader =
            URLClassLoader(
                "ns99-launcher-check",
                jars.map { it.toUri().toURL() }.toTypedArray(),
                ClassLoader.getPlatformClassLoader(),
            )
        val printed =
            loader.use {
                Class.forName(
                    ENTRY_CLASS,
                    true,
                    it,
                ).getMethod("check").invoke(null) as String
            }
        return printed.trim().toInt()
    }

    /**
     * The smoke test run inside the placed launcher's own classes: checks its settings, its argument
     * parsing and its JSON, loads every class in its JAR, and returns its launcher code version.
     */
    @JvmStatic
    fun check(): String {
        val config = LauncherConfig.load()
        if (config.publicKeys.isEmpty()) throw UpdateException("the launcher has no update key")
        if (config.manifestUrl == null) throw UpdateException("the launcher has no update address")
        LaunchOptions.parse(arrayOf("--no-update", "--headless"))
        // A JSON round trip through the writer and the reader.
        Json.parse(
            Json.write(
                linkedMapOf(
                    "check" to listOf(1L, "a", true),
                ),
            ),
        )
        val jar =
            Paths.get(SelfInstall::class.java.protectionDomain.codeSource.location.toURI())
        // Every class in the launcher's JAR is loaded, so a missing or broken class fails here.
        if (Files.isRegularFile(jar)) {
            val loader = SelfInstall::class.java.classLoader
            JarFile(jar.toFile()).use { file ->
                for (entry in file.entries()) {
                    val name = entry.name
                    // Names with '-' are not loadable classes.
                    if (!name.endsWith(".class") || name.startsWith("META-INF/") || '-' in name) continue
                    val loaded =
                        Class
                            .forName(name.removeSuffix(".class").replace('/', '.'), false, loader)
                    loaded.declaredMethods
                    loaded.declaredFields
                }
            }
        }
        return LauncherConfig.LAUNCHER_VERSION.toString()
    }

    /**
     * Gives up the trial launcher [folder]: restores the remembered previous launcher, or the
     * installer's launcher when there is none, and blocks [folder].
     *
     * The settings are written before the state is settled, so a failed settings write leaves the
     * trial in place with its starts used up. Returns false when the settings could not be put back.
     *
     * @param folder the trial folder being given up
     */
    fun revert(
        install: Install,
        folder: String,
        why: String,
        log: (String) -> Unit,
    ): Boolean {
        val before = install.readState()
        // Only a recorded previous launcher whose files are all there is restored.
        val previous =
            before.previous
                ?.takeIf { it.folder != folder && it.jars.all { jar -> Files.isRegularFile(install.launcherDir.resolve(it.folder).resolve(jar)) } }
        try {
            // The settings are rewritten only while they still point at [folder]. If another
            // launcher is already active, its settings are left alone and only the state is
            // settled.
            if (install.activeFolder() == folder) {
                if (previous != null) install.activate(previous.folder, previous.jars) else install.activate(null, emptyList())
            }
        } catch (failure: Exception) {
            // The settings still point at the trial folder: keep it on trial with its starts used
            // up, so the next start goes back again.
            if (before.folder == folder) {
                runCatching {
                    install.writeState(
                        before.copy(
                            state = SwapState.TRIAL,
                            starts = maxOf(before.starts, MAX_TRIAL_STARTS),
                            note = "going back: $why",
                        ),
                    )
                }
            }
            log("launcher update $folder failed ($why) and the settings could not be put back yet: ${failure.message}")
            return false
        }
        // Keeps at most 20 blocked names: the last 20 in sorted string order. The ones dropped are
        // the lowest-sorting names, not the oldest; "10-…" sorts before "9-…".
        val blocked = (before.blocked + folder).sorted().takeLast(20).toSet()
        // A failed state write is ignored. The settings were already put back, so the result is
        // still true.
        runCatching {
            install.writeState(
                if (previous != null) {
                    SwapState(SwapState.OK, previous.folder, previous.version, 0, blocked, "back from $folder: $why")
                } else {
                    before.copy(state = SwapState.REVERTED, starts = 0, blocked = blocked, note = why, previous = null)
                },
            )
        }
        log(
            "launcher update $folder given up ($why); " +
                if (previous != null) "launcher update ${previous.folder} starts again" else "the installer's launcher starts again",
        )
        return true
    }

    /** An outcome that installed nothing. */
    private fun offerSkip(why: String) = Outcome(false, "skipped: $why")

    private fun placeMatches(
        shipped: LauncherBundle,
        manifest: UpdateManifest,
        dir: Path,
    ): Boolean =
        shipped.classpath.all { entry ->
            manifest.file(entry)?.let { file ->
                val copy = dir.resolve(entry.removePrefix("launcher/"))
                Files.isRegularFile(copy) && Files.size(copy) == file.size && Hashes.sha256(copy) == file.sha256
            } ?: false
        }

    /**
     * A run of a newly installed launcher on trial: its starts are counted, a clean run confirms it,
     * and a failed one or too many starts put the previous launcher back.
     */
    class Trial private constructor(
        private val install: Install,
        private val folder: String,
        private val log: (String) -> Unit,
    ) {
        /** How a run ended. */
        enum class Ending { CLEAN, GAME_DID_NOT_START, LAUNCHER_FAILED }

        /** True once the folder this run stands on has been given up by [revert]. */
        var reverted = false
            private set

        /** Records how this run ended. Returns true when the previous launcher was put back. */
        fun finish(ending: Ending): Boolean =
            when (ending) {
                Ending.CLEAN -> {
                    // Confirmation failures are swallowed, and the "confirmed" line is logged only
                    // when no exception was thrown. The state is changed only if it still names
                    // this folder on trial.
                    runCatching {
                        val state = install.readState()
                        if (state.folder == folder && state.state == SwapState.TRIAL) {
                            install.writeState(state.copy(state = SwapState.OK, starts = 0, note = "confirmed"))
                        }
                        log("launcher update $folder confirmed")
                    }
                    false
                }
                // No verdict either way: it stays on trial.
                Ending.GAME_DID_NOT_START -> {
                    // This count already includes this run, since begin added it.
                    val starts = runCatching { install.readState().starts }.getOrNull() ?: 0
                    log("launcher update $folder stays on trial: the game did not start (start $starts of $MAX_TRIAL_STARTS)")
                    false
                }
                Ending.LAUNCHER_FAILED -> revert("the launcher failed")
            }

        /** Puts the previous launcher back. See [SelfInstall.revert]. */
        fun revert(why: String): Boolean {
            val done = SelfInstall.revert(install, folder, why, log)
            reverted = done
            return done
        }

        /** Starts the installed program again with [args]. */
        fun relaunch(args: List<String>) =
            try {
                // The new process is started and not waited for.
                ProcessBuilder(listOf(install.exe.toString()) + args).start()
                log("started the launcher before it again")
            } catch (failure: Exception) {
                log("could not start the launcher before it: ${failure.message}")
            }

        companion object {
            /** [args] without `--rollback`, for starting the program again. */
            fun relaunchArgs(args: List<String>): List<String> = args.filterNot { it == "--rollback" }

            /**
             * The trial this run is on, or null when this run is not a launcher update on trial.
             * Errors are logged and give null.
             */
            fun begin(
                log: (String) -> Unit,
                appPath: String? = System.getProperty(APP_PATH_PROPERTY) ?: System.getenv("APPIMAGE"),
                ownJar: Path? = ownJar(),
                dataDir: Path = LauncherConfig.defaultDataDir(),
                overlay: Boolean? = null,
            ): Trial? =
                try {
                    beginOrNull(log, appPath, ownJar, dataDir, overlay)
                } catch (e: Exception) {
                    // Bookkeeping must never stop the run.
                    log("launcher update check: ${e.message}")
                    null
                }

            private fun beginOrNull(
                log: (String) -> Unit,
                appPath: String?,
                ownJar: Path?,
                dataDir: Path,
                overlay: Boolean?,
            ): Trial? {
                val install = Install.of(appPath, dataDir, overlay) ?: return null
                // An updated launcher runs from `<appDir>/launcher/<folder>/<jar>`.
                val folder =
                    ownJar?.toAbsolutePath()?.normalize()?.parent
                        ?.takeIf { it.parent == install.launcherDir.toAbsolutePath().normalize() }?.name
                if (folder == null) {
                    // No launcher folder is active: clear the leftover folders. An install holds the
                    // lock from placing its folder until it is active, so nothing is cleared while
                    // the lock is held elsewhere.
                    if (Files.isDirectory(install.launcherDir)) {
                        FileChannel.open(install.launcherDir.resolve(LOCK_FILE), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
                            val lock = try { channel.tryLock() } catch (_: OverlappingFileLockException) { null }
                            if (lock != null && install.activeFolder() == null) {
                                VersionStore.listChildren(install.launcherDir)
                                    .filter(Files::isDirectory)
                                    .forEach(VersionStore::deleteTree)
                            }
                        }
                    }
                    return null
                }
                val state = install.readState()
                // Only a folder recorded as on trial counts; "ok" and "reverted" states give null.
                if (state.folder != folder || state.state != SwapState.TRIAL) return null

                val trial = Trial(install, folder, log)
                // After MAX_TRIAL_STARTS counted starts with no clean finish, this start reverts
                // instead of running on trial. The trial is still returned so the caller sees
                // [reverted].
                if (state.starts >= MAX_TRIAL_STARTS) {
                    trial.revert("it started $MAX_TRIAL_STARTS times without a clean start")
                    return trial
                }
                // The start is counted before the run, so a crash still uses it up. Starts go 0 →
                // 1, 1 → 2, 2 → 3, and the fourth start reverts.
                install.writeState(state.copy(starts = state.starts + 1))
                log("launcher update $folder on trial (start ${state.starts + 1} of $MAX_TRIAL_STARTS)")
                return trial
            }

            /** The JAR this launcher runs from, or null when it does not run from a JAR. */
            private fun ownJar(): Path? {
                val source = runCatching { Paths.get(SelfInstall::class.java.protectionDomain.codeSource.location.toURI()) }
                return source.getOrNull()?.takeIf(Files::isRegularFile)
            }
        }
    }
}
