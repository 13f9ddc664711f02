package com.obnoria.launcher.tools

import com.obnoria.launcher.Hashes
import com.obnoria.launcher.LauncherBundle
import com.obnoria.launcher.LauncherConfig
import com.obnoria.launcher.ManifestFile
import com.obnoria.launcher.SelfInstall
import com.obnoria.launcher.SignedManifest
import com.obnoria.launcher.TexturePackRef
import com.obnoria.launcher.UpdateException
import com.obnoria.launcher.UpdateKeys
import com.obnoria.launcher.UpdateManifest
import com.obnoria.launcher.VersionStore
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermissions
import java.security.PublicKey
import java.util.Properties
import java.util.jar.JarFile
import kotlin.io.path.name
import kotlin.system.exitProcess

/**
 * Thin main() over [ManifestTool]. It exits the process with the tool's code instead of
 * returning.
 */
fun main(args: Array<String>) {
    // Both expected failures exit with code 1. Any other exception propagates.
    val code = try {
        ManifestTool.run(args.toList(), ::println)
    } catch (e: UpdateException) {
        System.err.println("make-manifest: ${e.message}")
        1
    } catch (e: IllegalArgumentException) {
        System.err.println("make-manifest: ${e.message}")
        1
    }
    exitProcess(code)
}

/**
 * The operator's manifest CLI: [keygen], [make], [setRule], [setPack] and [verify].
 * See docs/UPDATER.md.
 */
object ManifestTool {
    const val CLIENT_PROFILE = "ns99/client-profile.properties"
    const val DEFAULT_MAIN_CLASS = "com.obnoria.bot.BotKt"
    const val LAUNCHER_MAIN_CLASS = "com.obnoria.launcher.LauncherKt"
    const val LAUNCHER_JAR = "ns99-launcher.jar"

    /**
     * Runs one command and returns the process exit code. Output goes through
     * [out]. See docs/UPDATER.md for flags.
     */
    fun run(args: List<String>, out: (String) -> Unit): Int {
        // No arguments at all is a usage error, raised as an exception rather than an exit code.
        val command = args.firstOrNull()
            ?: throw IllegalArgumentException("usage: keygen | make | set-rule | set-pack | verify (see docs/UPDATER.md)")
        val opts = options(args.drop(1))
        return when (command) {
            "keygen" -> keygen(path(opts, "private"), path(opts, "public"), out)
            "make" -> make(opts, out)
            "set-rule" -> setRule(opts, out)
            "set-pack" -> setPack(opts, out)
            "verify" -> verify(opts, out)
            else -> throw IllegalArgumentException("unknown command '$command'")
        }
    }

    private fun options(args: List<String>): Map<String, String> {
        val opts = mutableMapOf<String, String>()
        var i = 0
        while (i < args.size) {
            val key = args[i]
            require(key.startsWith("--")) { "unexpected argument '$key'" }
            val name = key.removePrefix("--")
            // These two are flags and take no value. Every other option consumes the next
            // argument, and a repeated option keeps its last value.
            if (name == "allow-dev" || name == "remove") {
                opts[name] = "true"
                i++
            } else {
                require(i + 1 < args.size) { "$key needs a value" }
                opts[name] = args[i + 1]
                i += 2
            }
        }
        return opts
    }

    /**
     * A missing required option throws and names the flag it expected.
     */
    private fun path(opts: Map<String, String>, name: String): Path =
        Paths.get(opts[name] ?: throw IllegalArgumentException("--$name is required"))

    /**
     * The launcher jar folder to ship inside the manifest, or null when none is
     * to ship (`--launcher-lib none`, or a self-run that is not from a launcher
     * jar). A folder given explicitly is published or refused, never quietly
     * dropped.
     */
    fun launcherToShip(opts: Map<String, String>, signingKey: PublicKey, allowDev: Boolean, out: (String) -> Unit): ShippedLauncher? {
        val given = opts["launcher-lib"]
        if (given == "none") {
            out("launcher: not shipped (--launcher-lib none)")
            return null
        }
        val dir = given?.let { Paths.get(it) } ?: ownLib()
        if (dir == null) {
            out("launcher: not shipped (this tool does not run from a launcher jar; pass --launcher-lib)")
            return null
        }
        return try {
            checkLauncher(dir, signingKey, allowDev)
        } catch (e: Exception) {
            // A folder named with --launcher-lib always fails loudly. Only the implicit self-found
            // folder may be skipped, and only with --allow-dev.
            if (given != null || !allowDev) {
                throw UpdateException("the launcher in $dir cannot be shipped: ${e.message}", e)
            }
            out("launcher: not shipped (${e.message})")
            null
        }
    }

    /** A launcher fit to ship: its jars, and the version it reports about itself. */
    class ShippedLauncher(val jars: List<Path>, val version: Int)

    /**
     * Checks that the launcher in [dir] may ship: no game jar beside it, a public
     * build unless dev builds are allowed, [signingKey] among its embedded keys,
     * and a reported version of 3 or later.
     */
    private fun checkLauncher(dir: Path, signingKey: PublicKey, allowDev: Boolean): ShippedLauncher {
        /**
         * Jars are listed with the launcher jar first and the rest sorted by name; that order is
         * what ships as the bundle's class path.
         */
        val main = dir.resolve(LAUNCHER_JAR)
        require(Files.isRegularFile(main)) { "no $LAUNCHER_JAR in $dir" }
        /**
         * Only regular files ending in ".jar" count, so subfolders and other files beside the
         * launcher are ignored.
         */
        val jars = (listOf(main) + VersionStore.listChildren(dir)
            .filter { Files.isRegularFile(it) && it.name.endsWith(".jar") && it.name != LAUNCHER_JAR }
            .sortedBy { it.name })
        /**
         * A jar whose name starts with "client-" is taken as a game jar, and its presence refuses
         * the whole folder.
         */
        require(jars.none { it.name.startsWith("client-") }) { "$dir holds a game jar" }
        val props = Properties()
        JarFile(main.toFile()).use { jar ->
            jar.getJarEntry(LauncherConfig.RESOURCE.removePrefix("/"))?.let { entry ->
                jar.getInputStream(entry).use { props.load(it) }
            }
        }
        val config = LauncherConfig.parse(props)
        if (config.profile != "public" && !allowDev) {
            throw UpdateException("it is a '${config.profile}' build, not public")
        }
        /**
         * Keys are compared by their encoded bytes. The caller passes the first public key it
         * read, so that key is the one the shipped launcher must embed.
         */
        if (config.publicKeys.none { it.encoded.contentEquals(signingKey.encoded) }) {
            throw UpdateException("it does not embed the signing key ${UpdateKeys.keyId(signingKey)}")
        }
        val version = SelfInstall.checkIsolated(jars)
        require(version >= 3) {
            "it reports version $version; only launcher 3 and later install themselves"
        }
        return ShippedLauncher(jars, version)
    }

    /**
     * The folder holding the launcher jar this tool runs from. Null from any
     * other file or folder (an IDE classes directory, say), so only a launcher
     * jar ships itself implicitly.
     */
    private fun ownLib(): Path? {
        val source = runCatching {
            // Any failure to turn the code source into a path (no code source, or a location that
            // is not a file URI) is treated as "not a launcher jar".
            Paths.get(ManifestTool::class.java.protectionDomain.codeSource.location.toURI())
        }.getOrNull() ?: return null
        return if (Files.isRegularFile(source) && source.name == LAUNCHER_JAR)
            source.parent else null
    }

    /** Creates a new key pair, refusing to overwrite an existing private key. */
    fun keygen(privateFile: Path, publicFile: Path, out: (String) -> Unit): Int {
        // Both paths are checked before a key is generated, so an existing file of either kind
        // means nothing is written.
        require(!Files.exists(privateFile)) {
            "$privateFile already exists; refusing to overwrite a signing key"
        }
        require(!Files.exists(publicFile)) { "$publicFile already exists" }
        val pair = UpdateKeys.generate()
        privateFile.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        publicFile.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        // The empty file is created and locked down before the key is written, so the private key
        // never sits in a file with default permissions.
        Files.createFile(privateFile)
        restrictToOwner(privateFile)
        Files.writeString(privateFile, UpdateKeys.privateKeyPem(pair.private))
        Files.writeString(
            publicFile,
            "# New School 99 update signing key (Ed25519, base64 X.509). Public half only.\n" +
                UpdateKeys.publicKeyText(pair.public) + "\n",
        )
        out("new update signing key ${UpdateKeys.keyId(pair.public)}")
        out("private key: $privateFile (owner-only; keep it off every repo, tracker and chat)")
        out("public key:  $publicFile (copy into obnoria-bot\\release\\update-public-key.txt)")
        return 0
    }

    /** Limits [file] to its owner: an owner-only ACL where supported, else POSIX rw------- if possible. */
    private fun restrictToOwner(file: Path) {
        val acl = Files.getFileAttributeView(file, AclFileAttributeView::class.java)
        if (acl != null) {
            val entry = AclEntry.newBuilder().setType(AclEntryType.ALLOW).setPrincipal(acl.owner)
                .setPermissions(AclEntryPermission.values().toSet()).build()
            // This replaces the whole ACL with one entry: the owner gets every permission, and all
            // other entries are dropped.
            acl.acl = listOf(entry)
        } else {
            // Any error from setting POSIX permissions is ignored and keygen carries on.
            runCatching { Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------")) }
        }
    }

    /**
     * Builds the publish folder: hashes every file in the lib folder, asks the
     * client jar whether it is a public build, and signs a fresh manifest.
     * Nothing here touches a server.
     */
    fun make(opts: Map<String, String>, out: (String) -> Unit): Int {
        val lib = path(opts, "lib")
        require(Files.isDirectory(lib)) { "no lib folder at $lib" }
        val signingKey = UpdateKeys.readPrivateKey(path(opts, "key"))
        val publicKeys = UpdateKeys.readPublicKeys(path(opts, "public-key"))
        require(publicKeys.isNotEmpty()) { "no public key in ${opts["public-key"]}" }
        val publish = path(opts, "publish")
        val allowDev = opts["allow-dev"] == "true"

        val names = VersionStore.listChildren(lib).filter { Files.isRegularFile(it) }.map { it.name }.sorted()
        // Names are sorted as strings, so without --client-jar the pick is by text order. For
        // example, client-10.jar comes before client-2.jar.
        val clientJar = opts["client-jar"]
            ?: names.firstOrNull { it.startsWith("client-") && it.endsWith(".jar") }
            ?: throw IllegalArgumentException("no client-*.jar in $lib")
        val info = clientInfo(lib.resolve(clientJar))

        if (info.profile != "public" && !allowDev) {
            throw UpdateException(
                "$clientJar is a ${info.profile}-profile build; only public builds are published",
            )
        }
        if (info.build == 0 && !allowDev) {
            throw UpdateException(
                "$clientJar has no client build number (release/client-build.txt or -Pns99.clientBuild)",
            )
        }
        // A --build that does not parse as a number quietly falls back to the jar's own number.
        // With --allow-dev and a jar reporting 0, --build is the only way past the check below.
        val build = opts["build"]?.toIntOrNull() ?: info.build
        if (info.build != 0 && build != info.build) {
            throw UpdateException(
                "--build $build does not match the client's own build number ${info.build}",
            )
        }
        if (build < 1) {
            throw UpdateException("the build number must be 1 or more")
        }

        // Without --start-script, the script looked for is bin/client.bat beside the lib folder's
        // parent.
        val startScript = opts["start-script"]?.let { Paths.get(it) }
            ?: lib.parent?.resolve("bin")?.resolve("client.bat")
        val libJars = names.filter { it.endsWith(".jar") }
        val scriptOrder = startScript?.let { startScriptOrder(it) }
        // The script's order is used only when it names exactly the same set of jars as the lib
        // folder. For example, one extra b.jar in lib means client jar first, then by name.
        val classpath = if (scriptOrder != null && scriptOrder.toSet() == libJars.toSet()) {
            scriptOrder
        } else {
            listOf(clientJar) + libJars.filterNot { it == clientJar }
        }
        out(if (classpath === scriptOrder) {
            "class path order from $startScript"
        } else {
            "class path order: client jar first, then by name"
        })

        // A texture pack is optional: built only when both its folder and its
        // version are given.
        val packSource = opts["texture-pack"]?.let { Paths.get(it) }
        val packVersion = opts["texture-pack-version"]?.toIntOrNull()
            ?: opts["texture-pack-version"]?.let {
                throw IllegalArgumentException("--texture-pack-version must be a whole number (got '$it')")
            }
        // The pack folder and its version must be given both or neither.
        require((packSource == null) == (packVersion == null)) {
            "--texture-pack and --texture-pack-version must be given together"
        }
        require(packSource == null || Files.isDirectory(packSource)) { "no texture pack folder at $packSource" }

        // This map is keyed by manifest path ("lib/<name>", "launcher/<name>").
        // Insertion order makes the file list lib files by name, then launcher jars.
        val sourceByPath = LinkedHashMap<String, Path>()
        for (name in names) sourceByPath["lib/$name"] = lib.resolve(name)
        val shippedLauncher = launcherToShip(opts, publicKeys.first(), allowDev, out)
        shippedLauncher?.jars?.forEach { sourceByPath["launcher/${it.name}"] = it }
        val files = sourceByPath.map { (path, sourceFile) -> ManifestFile(path, Files.size(sourceFile), Hashes.sha256(sourceFile)) }
        val filesDir = publish.resolve("files")
        // The pack blobs land in the same files/ store the game jars use,
        // built before the jars are copied.
        val texturePack = packSource?.let {
            // This cannot be null here: the require above ties packVersion to packSource.
            TexturePackTool.build(it, packVersion!!, filesDir)
        }

        val manifest = UpdateManifest(
            build = build,
            version = opts["version"] ?: info.version,
            minLauncher = opts["min-launcher"]?.toInt() ?: LauncherConfig.DEFAULT_MIN_LAUNCHER,
            mainClass = opts["main-class"] ?: DEFAULT_MAIN_CLASS,
            classpath = classpath.map { "lib/$it" },
            files = files,
            renderer = rdna4Rule(opts["rdna4-form"]) + rdna4MultiRule(opts["rdna4-multi"]) + amdRule(opts["amd-form"]),
            launcher = shippedLauncher?.let {
                LauncherBundle(it.version, LAUNCHER_MAIN_CLASS, it.jars.map { j -> "launcher/${j.name}" })
            },
            texturePack = texturePack,
        ).validate()
        val envelope = SignedManifest.sign(manifest, signingKey, publicKeys.first())

        // The fresh envelope is reopened with the public keys. A private key that does not match
        // them fails here, before any game file is copied or the manifest is written.
        val verified = try {
            SignedManifest.open(envelope, publicKeys)
        } catch (e: UpdateException) {
            throw UpdateException(
                "the signing key does not belong to the public key the launcher embeds (${opts["public-key"]})",
                e,
            )
        }

        // Each listed file is copied into the store unless an identical copy is already there.
        Files.createDirectories(filesDir)
        var copied = 0
        for (file in files) {
            // The store is content-addressed, so files with identical bytes share one blob. An
            // existing blob is re-hashed, and a truncated or altered one is overwritten.
            val blob = filesDir.resolve(file.sha256)
            val alreadyThere = Files.isRegularFile(blob) &&
                Files.size(blob) == file.size && Hashes.sha256(blob) == file.sha256
            if (!alreadyThere) {
                Files.copy(sourceByPath.getValue(file.path), blob, StandardCopyOption.REPLACE_EXISTING)
                copied++
            }
        }
        // The manifest goes through a temporary file and a move, so manifest.json is never seen
        // half written. It is also written after every blob it lists.
        val tmp = publish.resolve("manifest.json.tmp")
        Files.write(tmp, envelope)
        VersionStore.moveReplacing(tmp, publish.resolve("manifest.json"))

        opts["bundle"]?.let { dest ->
            val bundle = Paths.get(dest)
            // Refused before anything is cleared: only an empty folder or an
            // earlier bundle (it carries manifest.json) may be replaced.
            val occupied = Files.exists(bundle)
            // An empty folder counts as an earlier bundle too. Any other non-empty folder without
            // manifest.json is refused.
            val isExistingBundle = occupied &&
                (VersionStore.listChildren(bundle).isEmpty() || Files.exists(bundle.resolve("manifest.json")))
            require(!occupied || isExistingBundle) {
                "$bundle is not empty and holds no manifest.json; refusing to replace it"
            }
            // Replaced as a whole so this build's bundle is exactly this build's files.
            require(!occupied || VersionStore.deleteTree(bundle)) { "could not clear $bundle" }
            for (file in files) {
                // Manifest paths always use '/'. On Windows, for example, "lib/a.jar" becomes
                // lib\a.jar under the bundle.
                val target = bundle.resolve(file.path.replace('/', bundle.fileSystem.separator.first()))
                Files.createDirectories(target.parent)
                Files.copy(sourceByPath.getValue(file.path), target)
            }
            Files.write(bundle.resolve("manifest.json"), envelope)
            out("bundled game folder: $bundle")
        }

        out(
            "build ${manifest.build} (${manifest.version}), ${files.size} files, " +
                "${"%.1f".format(manifest.totalSize / 1_048_576.0)} MB, signed by key ${verified.keyId}",
        )
        out("renderer rule: ${ruleText(manifest.renderer)}")
        out(packText(manifest.texturePack))
        val launcherText = manifest.launcher?.let {
            "ships launcher ${it.version} (${it.classpath.size} jars) for existing installs"
        } ?: "ships no launcher"
        out("min launcher ${manifest.minLauncher}; $launcherText")
        out("upload folder: $publish (manifest.json + files/: $copied new file(s)); upload files/ first, manifest.json last")
        return 0
    }

    /** The renderer rule in words, or the built-in default when it sets nothing. */
    fun ruleText(renderer: Map<String, String>): String =
        listOfNotNull(
            renderer["rdna4"]?.let { "RX 9000 starts on '$it'" },
            renderer["rdna4multi"]?.let { "RX 9000 multi-draw rung $it" },
            renderer["amd"]?.let { "other AMD cards '$it'" },
        ).joinToString("; ").ifEmpty { "none (the game's built-in default)" }

    /** The rule's values as the manifest spells them: the rdna4 form bare, the others as key=value. */
    fun ruleWords(renderer: Map<String, String>): String =
        listOfNotNull(
            renderer["rdna4"],
            renderer["rdna4multi"]?.let { "rdna4multi=$it" },
            renderer["amd"]?.let { "amd=$it" },
        ).joinToString(", ").ifEmpty { "none" }

    /** A texture pack's one-line report. */
    fun packText(pack: TexturePackRef?): String = when (pack) {
        null -> "texture pack: none"
        else -> "texture pack: version ${pack.version}, ${pack.files} files, " +
            "${"%.1f".format(pack.bytes / 1_048_576.0)} MB raw, " +
            "${"%.1f".format(pack.download / 1_048_576.0)} MB download, " +
            "index ${pack.index.take(12)}"
    }

    /**
     * Adds, replaces or removes the signed texture pack block on an existing
     * manifest without rebuilding it. The blobs land in the publish folder's
     * files/ store exactly as [make] puts them; the output manifest
     * (in place by default) is signed with the operator's key and verified
     * before anything is written.
     */
    fun setPack(opts: Map<String, String>, out: (String) -> Unit): Int {
        val manifestFile = path(opts, "manifest")
        val remove = opts["remove"] == "true"
        // Exactly one of --remove and --texture-pack is required: giving both, or neither, is
        // refused.
        require(remove != opts.containsKey("texture-pack")) {
            "either --texture-pack with --texture-pack-version or --remove is required"
        }
        val packSource = if (remove) null else path(opts, "texture-pack")
        val packVersion = when {
            remove -> null
            opts["texture-pack-version"] == null ->
                throw IllegalArgumentException("--texture-pack-version is required with --texture-pack")
            else -> opts["texture-pack-version"]!!.toIntOrNull()
                ?: throw IllegalArgumentException(
                    "--texture-pack-version must be a whole number (got '${opts["texture-pack-version"]}')",
                )
        }
        require(packSource == null || Files.isDirectory(packSource)) { "no texture pack folder at $packSource" }
        val publish = path(opts, "publish")
        val signingKey = UpdateKeys.readPrivateKey(path(opts, "key"))
        val publicKeys = UpdateKeys.readPublicKeys(path(opts, "public-key"))
        require(publicKeys.isNotEmpty()) { "no public key in ${opts["public-key"]}" }

        // The envelope is opened first: a manifest not signed by these keys
        // is never re-signed, whatever block was asked for.
        val current = SignedManifest.open(Files.readAllBytes(manifestFile), publicKeys).manifest
        // Only the texture pack block changes. Build, version, files, class path and renderer rule
        // are carried over as opened.
        val rebuilt = current.copy(
            texturePack = if (remove) null
            else TexturePackTool.build(packSource!!, packVersion!!, publish.resolve("files")),
        )
        val envelope = SignedManifest.sign(rebuilt, signingKey, publicKeys.first())
        val verified = try {
            SignedManifest.open(envelope, publicKeys)
        } catch (e: UpdateException) {
            throw UpdateException(
                "the signing key does not belong to the public key the launcher embeds (${opts["public-key"]})",
                e,
            )
        }

        val target = opts["out"]?.let { Paths.get(it) } ?: manifestFile
        target.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        // The temporary file sits beside the target, so the move stays within one folder.
        val tmp = target.resolveSibling("${target.fileName}.tmp")
        Files.write(tmp, envelope)
        VersionStore.moveReplacing(tmp, target)

        out("build ${rebuilt.build} (${rebuilt.version}), ${rebuilt.files.size} files unchanged, signed by key ${verified.keyId}")
        val before = current.texturePack?.let { "version ${it.version}" } ?: "none"
        val after = rebuilt.texturePack?.let { "version ${it.version}, ${it.files} files" } ?: "none"
        out("texture pack: $before -> $after")
        out(packText(rebuilt.texturePack))
        out("wrote $target; upload it as client/manifest.json (only that file: every listed file is already there)")
        return 0
    }

    /**
     * Replaces the signed renderer rule of an existing manifest without rebuilding
     * it. The build number stays where it is and the rule only exists inside the
     * signature, so the result is signed again, verified against the given public
     * keys, and written through a temporary file. The file list is carried over
     * unchanged: nothing a player downloads changes.
     */
    fun setRule(opts: Map<String, String>, out: (String) -> Unit): Int {
        val manifestFile = path(opts, "manifest")
        require(opts.containsKey("rdna4-form") || opts.containsKey("rdna4-multi") || opts.containsKey("amd-form")) {
            "--rdna4-form (rdna4, safe, legacy or default), --rdna4-multi (on, off or default) or " +
                "--amd-form (noshadows, full or default) is required"
        }
        // Only the options given change the rule. Passing "default" yields an empty map, which
        // removes that key. For example, --amd-form default drops "amd".
        val rdna4 = if (opts.containsKey("rdna4-form")) rdna4Rule(opts["rdna4-form"]) else null
        val multi = if (opts.containsKey("rdna4-multi")) rdna4MultiRule(opts["rdna4-multi"]) else null
        val amd = if (opts.containsKey("amd-form")) amdRule(opts["amd-form"]) else null
        val signingKey = UpdateKeys.readPrivateKey(path(opts, "key"))
        val publicKeys = UpdateKeys.readPublicKeys(path(opts, "public-key"))
        require(publicKeys.isNotEmpty()) { "no public key in ${opts["public-key"]}" }

        val current = SignedManifest.open(Files.readAllBytes(manifestFile), publicKeys).manifest
        var renderer = current.renderer
        if (rdna4 != null) renderer = renderer - "rdna4" + rdna4
        if (multi != null) renderer = renderer - "rdna4multi" + multi
        if (amd != null) renderer = renderer - "amd" + amd
        val rebuilt = current.copy(renderer = renderer)
        val envelope = SignedManifest.sign(rebuilt, signingKey, publicKeys.first())
        val verified = try {
            SignedManifest.open(envelope, publicKeys)
        } catch (e: UpdateException) {
            throw UpdateException(
                "the signing key does not belong to the public key the launcher embeds (${opts["public-key"]})",
                e,
            )
        }

        val target = opts["out"]?.let { Paths.get(it) } ?: manifestFile
        target.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        val tmp = target.resolveSibling("${target.fileName}.tmp")
        Files.write(tmp, envelope)
        VersionStore.moveReplacing(tmp, target)

        out("build ${rebuilt.build} (${rebuilt.version}), ${rebuilt.files.size} files unchanged, signed by key ${verified.keyId}")
        val multiText = multi?.let {
            "; multi-draw rung ${current.renderer["rdna4multi"] ?: "default"} -> ${rebuilt.renderer["rdna4multi"] ?: "default (on)"}"
        }.orEmpty()
        out("renderer rule: ${ruleWords(current.renderer)} -> ${ruleWords(rebuilt.renderer)}$multiText")
        out("wrote $target; upload it as client/manifest.json (only that file: every listed file is already there)")
        return 0
    }

    /** The rdna4 rule a manifest names, or an empty map for the default rule. */
    fun rdna4Rule(form: String?): Map<String, String> {
        // Input is trimmed and lowercased, so " Safe " becomes "safe". An empty value or "default"
        // means no rule.
        val value = form?.trim()?.lowercase()?.takeIf { it.isNotEmpty() && it != "default" } ?: return emptyMap()
        require(value in UpdateManifest.RDNA4_FORMS) {
            "--rdna4-form must be one of ${UpdateManifest.RDNA4_FORMS.joinToString(", ")} or default (got '$form')"
        }
        return mapOf("rdna4" to value)
    }

    /**
     * The RX 9000 multi-draw rung: "on" or "off", or an empty map for the client
     * default, so the client's built-in default decides.
     */
    fun rdna4MultiRule(value: String?): Map<String, String> {
        val term = value?.trim()?.lowercase()?.takeIf { it.isNotEmpty() && it != "default" } ?: return emptyMap()
        require(term in UpdateManifest.RDNA4_MULTI_VALUES) {
            "--rdna4-multi must be on, off or default (got '$value')"
        }
        return mapOf("rdna4multi" to term)
    }

    /** The rule for other AMD cards a manifest names, or an empty map for the default rule. */
    fun amdRule(form: String?): Map<String, String> {
        val value = form?.trim()?.lowercase()?.takeIf { it.isNotEmpty() && it != "default" } ?: return emptyMap()
        require(value in UpdateManifest.AMD_FORMS) {
            "--amd-form must be one of ${UpdateManifest.AMD_FORMS.joinToString(", ")} or default (got '$form')"
        }
        return mapOf("amd" to value)
    }

    /** What a built jar says about itself: its profile, build number and version. */
    class ClientInfo(val profile: String, val build: Int, val version: String)

    fun clientInfo(jar: Path): ClientInfo =
        JarFile(jar.toFile()).use { jarFile ->
            val props = Properties()
            jarFile.getJarEntry(CLIENT_PROFILE)
                ?.let { entry -> jarFile.getInputStream(entry).use { props.load(it) } }
            /**
             * A jar without the profile entry reads as profile "dev" with build 0, so make refuses
             * it unless --allow-dev is given.
             */
            ClientInfo(
                profile = props.getProperty("profile")?.trim().orEmpty().ifEmpty { "dev" },
                build = props.getProperty("clientBuild")?.trim()?.toIntOrNull() ?: 0,
                version = jarFile.manifest?.mainAttributes?.getValue("Implementation-Version")?.trim()
                    .orEmpty().ifEmpty { "0.0.0" },
            )
        }

    /** The class path order the start script hands java, or null when there is no script or CLASSPATH line. */
    fun startScriptOrder(script: Path): List<String>? {
        if (!Files.isRegularFile(script)) return null
        // The first line starting with "set CLASSPATH=" (any case) wins. Each ';' entry keeps only
        // its file name, so "%APP_HOME%\lib\client-1.jar;%APP_HOME%\lib\a.jar" gives
        // [client-1.jar, a.jar].
        val line = Files.readAllLines(script).firstOrNull {
            it.trim().startsWith("set CLASSPATH=", ignoreCase = true)
        } ?: return null
        return line.trim().substringAfter('=').split(';')
            .map { it.trim().substringAfterLast('\\').substringAfterLast('/') }
            .filter { it.isNotEmpty() }
    }

    /**
     * Checks a manifest's signature and, given --dir or --publish, that every
     * listed file (and with --publish every texture pack blob) is there with
     * its pinned size and hash. Returns 1 when anything does not match.
     */
    fun verify(opts: Map<String, String>, out: (String) -> Unit): Int {
        val envelope = Files.readAllBytes(path(opts, "manifest"))
        val verified = SignedManifest.open(envelope, UpdateKeys.readPublicKeys(path(opts, "public-key")))
        val m = verified.manifest
        out("signature OK (key ${verified.keyId}): build ${m.build} (${m.version}), ${m.files.size} files, min launcher ${m.minLauncher}, created ${m.created}")
        out("renderer rule: ${ruleText(m.renderer)}")
        out(packText(m.texturePack))

        val dir = opts["dir"]?.let { Paths.get(it) }
        val publish = opts["publish"]?.let { Paths.get(it) }
        var bad = 0
        // Pack blobs are checked only against a publish folder, because they live in its files/
        // store.
        if (publish != null) m.texturePack?.let { pack ->
            val filesDir = publish.resolve("files")
            val index = filesDir.resolve(pack.index)
            val indexOk = Files.isRegularFile(index) && Files.size(index) == pack.indexSize &&
                Hashes.sha256(index) == pack.index
            if (!indexOk) {
                out("  texture pack index: ${problem(index, pack.indexSize, pack.index)}")
                bad++
            } else {
                // An index that fails to parse counts as one problem, and no blobs are checked.
                val keys = try {
                    TexturePackTool.parseIndex(Files.readAllBytes(index))
                } catch (e: IllegalArgumentException) {
                    out("  texture pack index: ${e.message}")
                    bad++
                    emptyList()
                }
                var blobs = 0
                for (key in keys) {
                    val blob = filesDir.resolve(key.blob)
                    problem(blob, key.blobSize, key.blob)?.let {
                        out("  texture pack ${key.name}: $it")
                        bad++
                    }
                    blobs++
                }
                out(if (bad == 0) "all $blobs texture pack blobs match (index ${pack.index.take(12)})"
                else "texture pack: $bad problem(s)")
            }
        }
        if (dir != null || publish != null) {
            // Texture pack problems are already counted; this line tells of the files alone.
            val packBad = bad
            for (file in m.files) {
                // --dir wins over --publish. A dir is checked by manifest path, and a publish
                // folder by hash under files/.
                val target = dir?.resolve(file.path) ?: publish!!.resolve("files").resolve(file.sha256)
                val issue = problem(target, file.size, file.sha256)
                if (issue != null) {
                    out("  ${file.path}: $issue")
                    bad++
                }
            }
            out(if (bad == packBad) "all ${m.files.size} files match" else "${bad - packBad} file(s) do not match")
        }
        // Any mismatch gives exit code 1. A bad signature throws instead of returning.
        return if (bad == 0) 0 else 1
    }

    /** What is wrong with [file] against its pinned size and hash, or null when it is fine. */
    private fun problem(file: Path, size: Long, sha256: String): String? = when {
        // Size is checked before hashing, so a wrong-sized file is reported without being read.
        !Files.isRegularFile(file) -> "missing"
        Files.size(file) != size -> "wrong size"
        Hashes.sha256(file) != sha256 -> "wrong hash"
        else -> null
    }
}
