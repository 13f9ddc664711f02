/*
 * Describes one published build and converts it to and from the JSON text that gets signed. parse
 * decodes UTF-8 JSON and reports every shape error (bad JSON, a non-object root, a missing or
 * wrongly typed field) as an UpdateException. It then calls validate, so parse never returns a
 * manifest that validate would refuse. toJson writes a fixed key order and adds the renderer,
 * launcher and texturePack blocks only when they are set. The companion holds the accepted
 * renderer forms and the path rule that validate applies to each listed file.
 */
package com.obnoria.launcher

import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * What one published build is: its files with their sizes and hashes, how to start it, and in
 * launcher 5 also the renderer rule, the launcher it ships and its texture pack. The launcher acts
 * only on a manifest that [validate] accepts; [toJson] is the text that is signed.
 */
data class UpdateManifest(
    val build: Int,
    val version: String,
    val minLauncher: Int = LauncherConfig.DEFAULT_MIN_LAUNCHER,
    val mainClass: String,
    /** Class path entries, as manifest paths of listed files. */
    val classpath: List<String>,
    val files: List<ManifestFile>,
    /** When the manifest was made (ISO-8601). */
    val created: String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(),
    /** The renderer rule: keys rdna4, rdna4multi and amd; an empty map leaves the game's default. */
    val renderer: Map<String, String> = emptyMap(),
    /** The launcher this build ships for existing installs, if any. */
    val launcher: LauncherBundle? = null,
    val texturePack: TexturePackRef? = null,
) {
    /**
     * Recomputed from files on every read, with no cached value. For example, sizes 10 and 32 give
     * 42, and an empty list gives 0.
     */
    val totalSize: Long get() = files.sumOf { it.size }

    /** The listed file at manifest path [path], or null. */
    fun file(path: String): ManifestFile? = files.firstOrNull { it.path == path }

    /** This manifest, or an [UpdateException] saying why the launcher must not act on it. */
    fun validate(): UpdateManifest {
        // The helper is typed Nothing, so Kotlin treats each bad(...) call as the end of its
        // branch. Its messages share the "manifest: " prefix that parse uses for its own errors.
        fun bad(why: String): Nothing = throw UpdateException("manifest: $why")
        // The checks run in order and the first failure is the one reported, so a manifest with
        // several faults names only the earliest.
        if (build < 1) bad("build $build is below 1")
        if (version.isBlank()) bad("no version")
        if (mainClass.isBlank()) bad("no main class")
        if (files.isEmpty()) bad("no files")
        // The set collects each path as it is checked. It catches repeats inside the loop, and
        // afterwards it serves as the list of known paths for the class path check.
        val paths = HashSet<String>()
        for (file in files) {
            // HashSet.add returns false for a path it already holds. A duplicate is therefore
            // reported at its second entry, before that entry's path rule is tested.
            if (!paths.add(file.path)) bad("${file.path} is listed twice")
            // Paths are resolved inside the version folder, so none may leave it.
            if (!isSafePath(file.path)) bad("unsafe path '${file.path}'")
            // Hashes.isSha256 decides what counts as a well-formed hash for each file.
            if (!Hashes.isSha256(file.sha256)) bad("${file.path} has no valid sha256")
            // A size of zero passes; only a negative value is refused. parse can produce one,
            // because it reads size as any long.
            if (file.size < 0) bad("${file.path} has a negative size")
        }
        // This runs after the loop, so paths holds every listed file. Only the first class path
        // entry that is not listed gets named; order and repeats in classpath are not checked.
        classpath.firstOrNull { it !in paths }?.let { bad("class path entry $it is not a listed file") }
        // Returning the same instance lets a caller chain the call, as parse does with
        // .validate().
        return this
    }

    /**
     * linkedMapOf keeps insertion order, so the same manifest always produces its keys in the same
     * order before Json.write turns the map into text.
     */
    fun toJson(): String {
        val root = linkedMapOf<String, Any?>(
            "build" to build,
            "version" to version,
            "minLauncher" to minLauncher,
            "created" to created,
            "mainClass" to mainClass,
            "classpath" to classpath,
            "files" to files.map { linkedMapOf("path" to it.path, "size" to it.size, "sha256" to it.sha256) },
        )
        // The blocks launcher 5 added are written only when set; launcher 1 ignores them.
        if (renderer.isNotEmpty()) root["renderer"] = renderer
        // Only the bundle's version, main class and class path go into the launcher block.
        launcher?.let { root["launcher"] = linkedMapOf("version" to it.version, "mainClass" to it.mainClass, "classpath" to it.classpath) }
        texturePack?.let {
            // Every TexturePackRef field is written under its own name, in the order that parse
            // reads them back.
            root["texturePack"] = linkedMapOf(
                "version" to it.version, "index" to it.index, "indexSize" to it.indexSize,
                "files" to it.files, "bytes" to it.bytes, "download" to it.download,
            )
        }
        return Json.write(root)
    }

    companion object {
        /**
         * These are the values accepted for the rdna4, rdna4multi and amd renderer keys; validate
         * itself does not consult them.
         */
        val RDNA4_FORMS = listOf("rdna4", "safe", "legacy")
        val RDNA4_MULTI_VALUES = listOf("on", "off")
        val AMD_FORMS = listOf("noshadows", "full")

        /** Relative, '/'-separated, no empty, `..` or drive segment and no `\`. */
        fun isSafePath(path: String): Boolean =
            path.isNotEmpty() && !path.startsWith("/") && '\\' !in path && ':' !in path &&
                path.split('/').none { it.isEmpty() || it == ".." }

        /** Reads a signed payload back; fields it does not know are ignored. */
        fun parse(payload: ByteArray): UpdateManifest {
            // A syntax error is rethrown with the parser's message. Valid JSON that is not an
            // object, such as an array or a number, makes the as? cast return null, and the elvis
            // after the catch turns that into "manifest is not a JSON object".
            val root = try {
                // String(bytes, UTF_8) replaces malformed byte sequences with U+FFFD instead of
                // throwing, so bad encoding surfaces only as odd field values.
                Json.parse(String(payload, Charsets.UTF_8)) as? Map<*, *>
            } catch (e: Json.ParseException) {
                throw UpdateException("manifest: ${e.message}", e)
            } ?: throw UpdateException("manifest is not a JSON object")
            // The explicit throws below are IllegalArgumentException, and this catch rewraps them
            // so callers see one exception type. A missing created field is read as an empty
            // string, not as the time of parsing.
            return try {
                UpdateManifest(
                    build = root.whole("build"),
                    version = root.str("version"),
                    minLauncher = root.long("minLauncher")?.toInt() ?: LauncherConfig.DEFAULT_MIN_LAUNCHER,
                    mainClass = root.str("mainClass"),
                    classpath = root.strings("classpath"),
                    files = (root["files"] as? List<*> ?: throw IllegalArgumentException("files is missing")).map {
                        // Each element of files must be a JSON object. A bare string or number in
                        // that list fails the whole parse.
                        val file = it as? Map<*, *> ?: throw IllegalArgumentException("a file entry is not an object")
                        // size has no default, so a missing size throws. minLauncher is different:
                        // it falls back to LauncherConfig.DEFAULT_MIN_LAUNCHER.
                        ManifestFile(file.str("path"), file.long("size") ?: throw IllegalArgumentException("size is missing"), file.str("sha256"))
                    },
                    created = root["created"] as? String ?: "",
                    renderer = (root["renderer"] as? Map<*, *>).orEmpty().entries
                        .associate { (k, v) -> k.toString() to (v as? String ?: throw IllegalArgumentException("renderer $k is not a string")) },
                    launcher = (root["launcher"] as? Map<*, *>)?.let {
                        // A missing launcher or texturePack block, or one that is not an object,
                        // becomes null rather than an error.
                        LauncherBundle(it.whole("version"), it.str("mainClass"), it.strings("classpath"))
                    },
                    texturePack = (root["texturePack"] as? Map<*, *>)?.let {
                        TexturePackRef(
                            it.whole("version"), it.str("index"), it.number("indexSize"), it.whole("files"),
                            it.number("bytes"), it.number("download"),
                        )
                    },
                )
            } catch (e: IllegalArgumentException) {
                // The cause is kept, so the original message and stack trace survive inside the
                // UpdateException.
                throw UpdateException("manifest: ${e.message}", e)
            }.validate()
        }
    }
}
