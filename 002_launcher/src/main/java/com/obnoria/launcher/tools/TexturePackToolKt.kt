@file:JvmName("TexturePackToolKt")

package com.obnoria.launcher.tools

import com.obnoria.launcher.Json
import java.nio.file.Paths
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
