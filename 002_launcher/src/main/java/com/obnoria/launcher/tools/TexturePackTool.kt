package com.obnoria.launcher.tools

import com.obnoria.launcher.Hashes
import com.obnoria.launcher.Json
import com.obnoria.launcher.TexturePackRef
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.zip.Deflater
import java.util.zip.GZIPOutputStream
import kotlin.system.exitProcess

// Command line: --source <dir> --version <n> --files <dir>. Prints the pack reference as JSON and a
// summary line; errors print to stderr with the tool name and exit 1.
fun main(args: Array<String>) {
    val opts = LinkedHashMap<String, String>()
    var i = 0
    // Every option must be followed by a value, and the next argument is taken as that value even
    // if it starts with "--". A repeated option keeps its last value; unknown options are stored
    // and ignored.
    while (i < args.size) {
        val key = args[i]
        if (!key.startsWith("--")) {
            System.err.println("texture-pack: unexpected argument '$key'")
            exitProcess(1)
        }
        if (i + 1 >= args.size) {
            System.err.println("texture-pack: $key needs a value")
            exitProcess(1)
        }
        opts[key.removePrefix("--")] = args[i + 1]
        i += 2
    }
    // Only Exception is caught; the messages from build's require checks become the stderr line.
    val code = try {
        val result = TexturePackTool.build(
            source = Paths.get(opts["source"] ?: throw IllegalArgumentException("--source is required")),
            version = opts["version"]?.toIntOrNull() ?: throw IllegalArgumentException("--version is required"),
            filesDir = Paths.get(opts["files"] ?: throw IllegalArgumentException("--files is required")),
        )
        println(
            Json.write(
                linkedMapOf(
                    "version" to result.version,
                    "index" to result.index,
                    "indexSize" to result.indexSize,
                    "files" to result.files,
                    "bytes" to result.bytes,
                    "download" to result.download,
                ),
                true,
            )
        )
        println(
            "texture pack: version ${result.version}, ${result.files} files, " +
                "${"%.1f".format(result.bytes / 1_048_576.0)} MB raw, " +
                "${"%.1f".format(result.download / 1_048_576.0)} MB download, index ${result.index.take(12)}",
        )
        0
    } catch (e: Exception) {
        System.err.println("texture-pack: ${e.message}")
        1
    }
    exitProcess(code)
}

/**
 * Builds the launcher's texture-pack blobs.
 *
 * A pack folder holds one `<id>.rgb` file per texture: an 8-byte header (a big-endian width word
 * and a big-endian height) followed by the pixels, 4 bytes per pixel when the width word carries
 * [HEIGHT_FLAG] or [ALPHA_FLAG] (never both) and 3 bytes per pixel otherwise.
 *
 * Each texture is stored gzip-9 as its own download blob, content-addressed by the gzipped bytes;
 * the index maps every texture to its plain key (sha of the raw file) plus its blob.
 */
object TexturePackTool {
    const val FORMAT = 1
    const val PRODUCT = "newschool99-texture-pack"
    const val MAX_FILES = 20_000
    const val MIN_FILE_SIZE = 8L
    const val MAX_FILE_SIZE = 64L * 1024 * 1024
    val NAME = Regex("^[0-9]{1,6}\\.rgb$")

    /**
     * Both flag bits are cleared from the width word before it is read as a width, and a width
     * word with bit 31 set is never accepted, so usable widths fit in the low 29 bits.
     */
    const val HEIGHT_FLAG = 0x4000_0000.toInt()
    const val ALPHA_FLAG = 0x2000_0000

    /** One texture as listed in the index. */
    data class Entry(val name: String, val size: Long, val sha256: String, val blob: String, val blobSize: Long)

    /**
     * Gzips every `<id>.rgb` in [source] into [filesDir] (content-addressed) and writes the index
     * into [filesDir] too.
     */
    fun build(source: Path, version: Int, filesDir: Path): TexturePackRef {
        require(version in 1..1_000_000) { "texture pack version must be 1-1000000 (got $version)" }
        require(Files.isDirectory(source)) { "no texture pack folder at $source" }
        // Stable name order makes the whole pack (index included) byte-deterministic.
        val names = (source.toFile().list() ?: emptyArray()).filter { NAME.matches(it) }.sorted()
        require(names.isNotEmpty()) { "no <id>.rgb files in $source" }
        require(names.size <= MAX_FILES) { "${names.size} pack files (at most $MAX_FILES allowed)" }
        Files.createDirectories(filesDir)

        val entries = ArrayList<Entry>(names.size)
        var raw = 0L
        var downloads = 0L
        for (name in names) {
            val path = source.resolve(name)
            require(Files.isRegularFile(path)) { "$name is not a file" }
            val size = Files.size(path)
            // Size is checked before the read so no file over 64 MiB is ever loaded into memory.
            require(size in MIN_FILE_SIZE..MAX_FILE_SIZE) {
                "$name has a bad size ($size bytes; $MIN_FILE_SIZE..$MAX_FILE_SIZE allowed)"
            }
            val rawBytes = Files.readAllBytes(path)
            // Only files whose header accounts for their exact length are packed.
            require(headerMatches(rawBytes)) { "$name does not hold an 8-byte width/height header and w*h*3 bytes" }
            // The blob name is the hash of the gzipped bytes, so any change in compression level
            // or deflater output renames every blob even when the textures are unchanged.
            val gz = gzip(rawBytes)
            val blob = Hashes.sha256(gz)
            // Textures with identical contents map to one blob file and the second write is
            // skipped, yet each entry still adds its blobSize to downloads.
            writeBlob(filesDir.resolve(blob), gz)
            entries.add(Entry(name, size, Hashes.sha256(rawBytes), blob, gz.size.toLong()))
            raw += size
            downloads += gz.size.toLong()
        }

        /**
         * The index is written only after every blob, so a failure inside the loop never leaves an
         * index naming blobs that were not written.
         */
        val indexBytes = indexJson(version, entries).toByteArray(Charsets.UTF_8)
        val index = Hashes.sha256(indexBytes)
        writeBlob(filesDir.resolve(index), indexBytes)
        /**
         * The download total includes the index itself; the raw total counts only texture files.
         */
        return TexturePackRef(version, index, indexBytes.size.toLong(), entries.size, raw, downloads + indexBytes.size)
    }

    /** True when the header's width and height account for exactly the file's length. */
    fun headerMatches(raw: ByteArray): Boolean {
        if (raw.size < 8) return false
        val head = ((raw[0].toInt() and 0xFF) shl 24) or ((raw[1].toInt() and 0xFF) shl 16) or
            ((raw[2].toInt() and 0xFF) shl 8) or (raw[3].toInt() and 0xFF)
        val h = ((raw[4].toInt() and 0xFF) shl 24) or ((raw[5].toInt() and 0xFF) shl 16) or
            ((raw[6].toInt() and 0xFF) shl 8) or (raw[7].toInt() and 0xFF)
        // head > 0 keeps flags from being read off a width word with bit 31 set; such a word still
        // fails the w check below, because clearing the flags leaves it negative.
        val heightOn = head > 0 && head and HEIGHT_FLAG != 0
        val alphaOn = head > 0 && head and ALPHA_FLAG != 0
        if (heightOn && alphaOn) return false // both flags at once is not a valid header
        val rgba = heightOn || alphaOn
        // Example: head 0x2000_0010 with h 16 is an alpha texture of width 16, so the file must be
        // 8 + 16*16*4 = 1032 bytes.
        val w = head and HEIGHT_FLAG.inv() and ALPHA_FLAG.inv()
        if (w <= 0 || h <= 0) return false
        // Long math is needed because w*h*4 can pass the Int range, as with 65536 by 65536.
        val expected = 8L + w.toLong() * h * (if (rgba) 4 else 3)
        return expected == raw.size.toLong()
    }

    fun indexJson(version: Int, entries: List<Entry>): String {
        val files = entries.map {
            linkedMapOf(
                "name" to it.name,
                "size" to it.size,
                "sha256" to it.sha256,
                "blob" to it.blob,
                "blobSize" to it.blobSize,
            )
        }
        return Json.write(
            linkedMapOf(
                "format" to FORMAT,
                "product" to PRODUCT,
                "version" to version,
                "files" to files,
            ),
            true,
        )
    }

    fun parseIndex(bytes: ByteArray): List<Entry> {
        @Suppress("UNCHECKED_CAST")
        val root = Json.parse(String(bytes, Charsets.UTF_8)) as? Map<String, Any?>
            ?: throw IllegalArgumentException("texture pack index is not an object")
        // Numbers are accepted only as Long; a number the parser returns as any other type fails
        // these checks as if it were missing.
        require((root["format"] as? Long)?.toInt() == FORMAT) { "texture pack index: unsupported format" }
        require(root["product"] as? String == PRODUCT) { "texture pack index: not a New School 99 texture pack" }
        val files = root["files"] as? List<*>
            ?: throw IllegalArgumentException("texture pack index: no files list")
        // An empty list is refused, as build never writes a pack with no textures.
        require(files.size in 1..MAX_FILES) { "texture pack index: ${files.size} files" }
        return files.map { f ->
            @Suppress("UNCHECKED_CAST")
            val m = f as? Map<String, Any?> ?: throw IllegalArgumentException("texture pack index: a file entry is not an object")
            val name = m["name"] as? String ?: throw IllegalArgumentException("texture pack index: no name")
            require(NAME.matches(name)) { "texture pack index: bad name '$name'" }
            val size = m["size"] as? Long ?: throw IllegalArgumentException("texture pack index: no size")
            require(size in MIN_FILE_SIZE..MAX_FILE_SIZE) { "texture pack index: bad size for $name" }
            val sha = m["sha256"] as? String ?: throw IllegalArgumentException("texture pack index: no sha256")
            require(Hashes.isSha256(sha)) { "texture pack index: bad sha256 for $name" }
            val blob = m["blob"] as? String ?: throw IllegalArgumentException("texture pack index: no blob")
            require(Hashes.isSha256(blob)) { "texture pack index: bad blob for $name" }
            val blobSize = m["blobSize"] as? Long ?: throw IllegalArgumentException("texture pack index: no blobSize")
            // Zero passes here; only negatives are refused.
            require(blobSize >= 0) { "texture pack index: bad blobSize for $name" }
            Entry(name, size, sha, blob, blobSize)
        }
    }

    private class Level9Gzip(out: OutputStream) : GZIPOutputStream(out) {
        init {
            // def is the stream's own Deflater; the level has to be set here, before the first
            // write.
            def.setLevel(Deflater.BEST_COMPRESSION)
        }
    }

    private fun gzip(raw: ByteArray): ByteArray {
        // This is only a starting capacity; the buffer grows if the gzip output is larger.
        val out = ByteArrayOutputStream(raw.size / 2 + 32)
        // use closes the stream, which writes the gzip trailer; reading out before the close would
        // give an incomplete blob.
        Level9Gzip(out).use { it.write(raw) }
        return out.toByteArray()
    }

    /** Content-addressed publish: skip when an identical file is already there, otherwise (re)write it. */
    private fun writeBlob(dest: Path, bytes: ByteArray) {
        // Sizes are compared first so a file of the wrong length is rewritten without being
        // hashed; a same-named file with other content is overwritten.
        if (Files.isRegularFile(dest) && Files.size(dest) == bytes.size.toLong() && Hashes.sha256(dest) == Hashes.sha256(bytes)) {
            return
        }
        // With no options, Files.write creates the file or truncates an existing one.
        Files.write(dest, bytes)
    }
}
