/*
 * Command-line tool that creates an update signing key pair, builds and signs an update manifest
 * from a lib folder, and checks a signed manifest against files on disk. run takes the first
 * argument as the command and parses the rest as --name options before dispatching. make reads the
 * client jar's embedded profile and build number, orders the class path, hashes every file, then
 * signs the manifest and opens it again with the public keys. Only then does it write
 * content-addressed copies and manifest.json, and it can also fill a bundle folder. verify opens
 * the envelope and, when given --dir or --publish, checks each listed file's presence, size and
 * hash.
 */
package com.obnoria.launcher.tools

import com.obnoria.launcher.Hashes
import com.obnoria.launcher.ManifestFile
import com.obnoria.launcher.SignedManifest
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
import java.util.Properties
import java.util.jar.JarFile
import kotlin.io.path.name
import kotlin.system.exitProcess

/**
 * Thin main() over [ManifestTool]. It exits the process with the tool's code instead of
 * returning.
 */
fun main(args: Array<String>) {
    // Usage errors from require and UpdateException both become exit code 1 with a message on
    // stderr; any other exception propagates out of main.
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

object ManifestTool {

  fun run(args: List<String>, out: (String) -> Unit): Int {
    val command = args.firstOrNull()
      ?: throw IllegalArgumentException("usage: keygen | make | verify (see docs/UPDATER.md)")
    // Options are parsed before the command is matched, so a malformed option fails even when the
    // command is unknown.
    val opts = options(args.drop(1))
    return when (command) {
      "keygen" -> keygen(path(opts, "private"), path(opts, "public"), out)
      "make" -> make(opts, out)
      "verify" -> verify(opts, out)
      else -> throw IllegalArgumentException("unknown command '$command'")
    }
  }

  /**
   * Every argument must start with "--". Only --allow-dev is a flag, stored as "true"; each other
   * option takes the next argument as its value. A repeated option keeps its last value, e.g.
   * ["--lib","a","--lib","b","--allow-dev"] gives {lib=b, allow-dev=true}.
   */
  private fun options(args: List<String>): Map<String, String> {
    val map = linkedMapOf<String, String>()
    var i = 0
    while (i < args.size) {
      val key = args[i]
      require(key.startsWith("--")) { "unexpected argument '$key'" }
      val name = key.removePrefix("--")
      if (name == "allow-dev") {
        map[name] = "true"
        i++
      } else {
        require(i + 1 < args.size) { "$key needs a value" }
        map[name] = args[i + 1]
        i += 2
      }
    }
    return map
  }

  private fun path(opts: Map<String, String>, name: String): Path =
    Paths.get(opts[name] ?: throw IllegalArgumentException("--$name is required"))

  fun keygen(privateFile: Path, publicFile: Path, out: (String) -> Unit): Int {
    // Both existence checks run before a key is generated, so an existing key file is never
    // touched and no key is created when the command fails.
    require(!Files.exists(privateFile)) {
      "$privateFile already exists; refusing to overwrite a signing key"
    }
    require(!Files.exists(publicFile)) { "$publicFile already exists" }
    val pair = UpdateKeys.generate()
    privateFile.toAbsolutePath().parent?.let { Files.createDirectories(it) }
    publicFile.toAbsolutePath().parent?.let { Files.createDirectories(it) }
    // Create the file empty and lock it down before the key material is written.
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

  fun make(opts: Map<String, String>, out: (String) -> Unit): Int {
    val lib = path(opts, "lib")
    require(Files.isDirectory(lib)) { "no lib folder at $lib" }
    val key = UpdateKeys.readPrivateKey(path(opts, "key"))
    val publicKeys = UpdateKeys.readPublicKeys(path(opts, "public-key"))
    require(publicKeys.isNotEmpty()) { "no public key in ${opts["public-key"]}" }
    val publish = path(opts, "publish")
    val allowDev = opts["allow-dev"] == "true"

    // Only regular files directly in lib count, sorted by name; subfolders are left out of the
    // manifest.
    val names = VersionStore.listChildren(lib).filter { Files.isRegularFile(it) }
      .map { it.name }.sorted()
    val clientJar = opts["client-jar"]
      ?: names.firstOrNull { it.startsWith("client-") && it.endsWith(".jar") }
      ?: throw IllegalArgumentException("no client-*.jar in $lib")
    val info = clientInfo(lib.resolve(clientJar))
    // Without --allow-dev, a jar whose profile is not "public" or that carries no build number (0)
    // is rejected.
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
    // --build can only restate the jar's own number; it takes effect only when the jar reports 0.
    // For example, a jar with 0 and --build 42 gives 42, while a jar with 7 and --build 8 fails. A
    // non-numeric --build falls back to the jar's number.
    val build = opts["build"]?.toIntOrNull() ?: info.build
    if (info.build != 0 && build != info.build) {
      throw UpdateException(
        "--build $build does not match the client's own build number ${info.build}",
      )
    }
    if (build < 1) {
      throw UpdateException("the build number must be 1 or more")
    }

    // With no --start-script, the script looked for is bin/client.bat beside the lib folder.
    val scriptOrder = opts["start-script"]?.let { Paths.get(it) } ?: lib.parent?.resolve("bin")?.resolve("client.bat")
    val jars = names.filter { it.endsWith(".jar") }
    // Use the start script's class path order only when it names exactly the jars in lib.
    val fromScript = scriptOrder?.let { startScriptOrder(it) }
      ?.takeIf { it.toSet() == jars.toSet() }
    // Fallback order puts the client jar first, then the other jars by name: [a.jar, client-3.jar,
    // z.jar] becomes [client-3.jar, a.jar, z.jar].
    val order = fromScript
      ?: listOf(clientJar) + jars.filter { it != clientJar }
    out(if (fromScript != null) "class path order from $scriptOrder" else "class path order: client jar first, then by name")

    // Every file in lib goes into the file list, but only jars go into the class path.
    val files = names.map { name ->
      val source = lib.resolve(name)
      ManifestFile(path = "lib/$name", size = Files.size(source), sha256 = Hashes.sha256(source))
    }

    val manifest = UpdateManifest(
      build = build,
      version = opts["version"] ?: info.version,
      minLauncher = opts["min-launcher"]?.toInt() ?: 1,
      mainClass = opts["main-class"] ?: DEFAULT_MAIN_CLASS,
      classpath = order.map { "lib/$it" },
      files = files,
    ).validate()

    // The envelope is signed naming the first public key. Opening it again against all the given
    // keys proves the private key matches one of them before anything is written.
    val envelope = SignedManifest.sign(manifest, key, publicKeys.first())
    val verified = try {
      SignedManifest.open(envelope, publicKeys)
    } catch (e: UpdateException) {
      throw UpdateException("the signing key does not belong to the public key the launcher embeds (${opts["public-key"]})", e)
    }

    val filesDir = publish.resolve("files").also { Files.createDirectories(it) }
    var copied = 0
    for (entry in files) {
      // Copies are named by their SHA-256, so files with identical content share one copy.
      val target = filesDir.resolve(entry.sha256)
      // Content-addressed: an intact copy from an earlier run is kept as is.
      if (Files.isRegularFile(target) && Files.size(target) == entry.size &&
        Hashes.sha256(target) == entry.sha256
      ) {
        continue
      }
      val source = lib.resolve(entry.path.removePrefix("lib/"))
      Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
      copied++
    }
    // The envelope goes to a temporary file and is then moved over manifest.json, after every file
    // copy, so manifest.json is replaced as a whole.
    val envelopeTmp = publish.resolve("manifest.json.tmp")
    Files.write(envelopeTmp, envelope)
    VersionStore.moveReplacing(envelopeTmp, publish.resolve("manifest.json"))

    opts["bundle"]?.let { bundleArg ->
      val bundle = Paths.get(bundleArg)
      if (Files.exists(bundle)) {
        // An existing bundle folder is cleared only when it is empty or already holds a
        // manifest.json.
        val safeToClear = VersionStore.listChildren(bundle).isEmpty() ||
          Files.exists(bundle.resolve("manifest.json"))
        require(safeToClear) { "$bundle is not empty and holds no manifest.json; refusing to replace it" }
        require(VersionStore.deleteTree(bundle)) { "could not clear $bundle" }
      }
      Files.createDirectories(bundle.resolve("lib"))
      for (entry in files) {
        // No replace option is needed here because the bundle folder was just cleared or created.
        Files.copy(
          lib.resolve(entry.path.removePrefix("lib/")),
          bundle.resolve("lib").resolve(entry.path.removePrefix("lib/")),
        )
      }
      Files.write(bundle.resolve("manifest.json"), envelope)
      out("bundled game folder: $bundle")
    }

    // Size is shown in MiB with one decimal: 3145728 bytes prints "3.0 MB".
    out(
      "build ${manifest.build} (${manifest.version}), ${files.size} files, " +
        "${"%.1f".format(manifest.totalSize / 1048576.0)} MB, signed by key ${verified.keyId}",
    )
    out("upload folder: $publish (manifest.json + files/: $copied new file(s)); upload files/ first, manifest.json last")
    return 0
  }

  fun verify(opts: Map<String, String>, out: (String) -> Unit): Int {
    val envelope = Files.readAllBytes(path(opts, "manifest"))
    val verified = SignedManifest.open(envelope, UpdateKeys.readPublicKeys(path(opts, "public-key")))
    out(
      "signature OK (key ${verified.keyId}): build ${verified.manifest.build} " +
        "(${verified.manifest.version}), ${verified.manifest.files.size} files, " +
        "min launcher ${verified.manifest.minLauncher}, created ${verified.manifest.created}",
    )
    val dir = opts["dir"]?.let { Paths.get(it) }
    val publish = opts["publish"]?.let { Paths.get(it) }
    // Without --dir or --publish, only the signature is checked. --dir wins when both are given.
    // It resolves each entry's lib/ path inside a game folder, while --publish looks under
    // files/<sha256>.
    if (dir != null || publish != null) {
      var bad = 0
      for (entry in verified.manifest.files) {
        val source = if (dir != null) dir.resolve(entry.path) else publish!!.resolve("files").resolve(entry.sha256)
        // The checks run in order, so the hash is computed only for a file that exists and has the
        // right size.
        val problem = when {
          !Files.isRegularFile(source) -> "missing"
          Files.size(source) != entry.size -> "wrong size"
          Hashes.sha256(source) != entry.sha256 -> "wrong hash"
          else -> null
        }
        if (problem != null) {
          out("  ${entry.path}: $problem")
          bad++
        }
      }
      out(if (bad == 0) "all ${verified.manifest.files.size} files match" else "$bad file(s) do not match")
      // Any mismatch gives exit code 1.
      return if (bad == 0) 0 else 1
    }
    return 0
  }

  class ClientInfo(val profile: String, val build: Int, val version: String)

  /**
   * A jar without the properties entry yields profile "dev" and build 0. A non-numeric clientBuild
   * also gives 0. The version comes from the jar manifest's Implementation-Version, or "0.0.0"
   * when it is absent or blank.
   */
  fun clientInfo(jar: Path): ClientInfo = JarFile(jar.toFile()).use { jar ->
    val properties = Properties().also { props ->
      val entry = jar.getJarEntry(CLIENT_PROFILE) ?: return@also
      jar.getInputStream(entry).use { props.load(it) }
    }
    ClientInfo(
      profile = properties.getProperty("profile")?.trim().orEmpty().ifEmpty { "dev" },
      build = properties.getProperty("clientBuild")?.trim()?.toIntOrNull() ?: 0,
      version = jar.manifest?.mainAttributes?.getValue("Implementation-Version")
        ?.trim().orEmpty().ifEmpty { "0.0.0" },
    )
  }

  const val CLIENT_PROFILE = "ns99/client-profile.properties"

  const val DEFAULT_MAIN_CLASS = "com.obnoria.bot.BotKt"

  /**
   * Returns null when the script is missing or has no line starting "set CLASSPATH="
   * (case-insensitive). Otherwise the first such line is split on ';' and each entry is cut to the
   * part after its last backslash or slash. For example, "set
   * CLASSPATH=%APP_HOME%\lib\c.jar;%APP_HOME%\lib\a.jar" gives [c.jar, a.jar].
   */
  fun startScriptOrder(script: Path): List<String>? {
    if (!Files.isRegularFile(script)) return null
    val lines = Files.readAllLines(script)
    val line = lines.firstOrNull { it.trim().startsWith("set CLASSPATH=", ignoreCase = true) } ?: return null
    // Keep only the file name of each class path entry.
    return line.trim().substringAfter('=').split(';')
      .map { it.trim().substringAfterLast('\\').substringAfterLast('/') }
      .filter { it.isNotEmpty() }
  }

  /**
   * The ACL branch replaces the whole list with one ALLOW entry granting the file owner every
   * permission. The POSIX fallback ignores any failure, so the key is still written when neither
   * method applies.
   */
  private fun restrictToOwner(file: Path) {
    // Prefer an owner-only ACL; fall back to POSIX permissions where ACLs are unsupported.
    val acl = Files.getFileAttributeView(file, AclFileAttributeView::class.java)
    if (acl != null) {
      val entry = AclEntry.newBuilder()
        .setType(AclEntryType.ALLOW)
        .setPrincipal(acl.owner)
        .setPermissions(AclEntryPermission.values().toSet())
        .build()
      acl.acl = listOf(entry)
      return
    }
    runCatching { Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------")) }
  }
}
