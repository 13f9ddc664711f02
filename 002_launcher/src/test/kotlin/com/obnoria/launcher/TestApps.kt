/*
 * Builds the fixtures the launcher tests run. appFolder packs a compiled class tree into
 * ns99-launcher.jar, using the given text as its launcher.properties and a Class-Path to
 * kotlin-stdlib copied beside it. texturePack writes two small texture files, and run starts a
 * command and returns its exit code and merged output.
 */
package com.obnoria.launcher

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.Attributes
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest

/** Launcher app folders and texture packs for the tests, laid out as the build and an operator do. */
object TestApps {
    /** Launcher 5's compiled classes; launcher 1's are beside them in the other module. */
    val LAUNCHER_5: Path = Path.of("target/classes")
    /**
     * Both paths resolve against the working directory, so the tests must run from this module's
     * folder.
     */
    val LAUNCHER_1: Path = Path.of("../001_launcher/target/classes")

    /**
     * An app folder as the build leaves it: ns99-launcher.jar made of [classes] with [properties] as
     * its launcher.properties, beside kotlin-stdlib.
     */
    fun appFolder(dir: Path, classes: Path, properties: String): Path {
        Files.createDirectories(dir)
        val stdlib = Path.of(KotlinVersion::class.java.protectionDomain.codeSource.location.toURI())
        // The copy keeps its own file name, which the Class-Path names; Files.copy throws if dir
        // already holds it, so each call needs a fresh folder.
        Files.copy(stdlib, dir.resolve(stdlib.fileName))
        val manifest = Manifest().apply {
            mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
            mainAttributes[Attributes.Name.MAIN_CLASS] = "com.obnoria.launcher.LauncherKt"
            mainAttributes[Attributes.Name.CLASS_PATH] = stdlib.fileName.toString()
        }
        JarOutputStream(Files.newOutputStream(dir.resolve("ns99-launcher.jar")), manifest).use { jar ->
            Files.walk(classes).use { paths ->
                for (file in paths.filter { Files.isRegularFile(it) }.sorted().toList()) {
                    val name = classes.relativize(file).toString().replace(File.separatorChar, '/')
                    // The caller's properties replace the built ones, since a second entry with
                    // the same name would make the jar writer throw.
                    if (name == "ns99/launcher.properties") continue
                    jar.putNextEntry(JarEntry(name))
                    Files.copy(file, jar)
                }
            }
            jar.putNextEntry(JarEntry("ns99/launcher.properties"))
            jar.write(properties.toByteArray())
        }
        return dir
    }

    /** A texture pack folder: a 2x2 RGB texture and a 1x1 RGBA one. */
    fun texturePack(dir: Path): Path {
        Files.createDirectories(dir)
        Files.write(dir.resolve("1.rgb"), byteArrayOf(0, 0, 0, 2, 0, 0, 0, 2) + ByteArray(12) { it.toByte() })
        Files.write(dir.resolve("2.rgb"), byteArrayOf(0x20, 0, 0, 1, 0, 0, 0, 1) + ByteArray(4) { 9 })
        return dir
    }

    /** Runs [command] and returns its exit code and output. */
    fun run(command: List<String>): Pair<Int, String> {
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        // Output is read to its end before waitFor, so a child that fills the pipe cannot stall.
        val output = process.inputStream.bufferedReader().readText()
        return process.waitFor() to output
    }
}
