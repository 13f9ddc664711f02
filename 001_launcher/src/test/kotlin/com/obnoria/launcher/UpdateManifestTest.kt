/*
 * Checks that UpdateManifest.validate refuses each broken manifest with a message naming the
 * reason. It also checks that parse reads toJson output back unchanged, skips unknown fields, and
 * rejects wrong value types or a non-object root. Each bad case is a copy of one valid manifest
 * with a single thing changed, so only that change can cause the refusal.
 */
package com.obnoria.launcher

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UpdateManifestTest {
    /**
     * Sixty-four lower-case hex characters, the form the manifest expects for a SHA-256; the
     * uppercase case below shows that upper-case digits are refused.
     */
    private val hash = "a".repeat(64)
    /**
     * The valid baseline: its only classpath entry is a listed file, and the zero-size data file
     * shows that size 0 is accepted.
     */
    private val good = UpdateManifest(
        build = 3, version = "1.0.3", mainClass = "game.Main", classpath = listOf("lib/game.jar"),
        files = listOf(ManifestFile("lib/game.jar", 10, hash), ManifestFile("data/x.bin", 0, "b".repeat(64))),
    )

    @Test
    fun `validate refuses what the launcher must not act on`() {
        val bad = mapOf(
            good.copy(build = 0) to "below 1",
            good.copy(version = " ") to "no version",
            good.copy(mainClass = "") to "no main class",
            good.copy(files = emptyList(), classpath = emptyList()) to "no files",
            good.copy(files = good.files + good.files[0]) to "listed twice",
            good.copy(files = listOf(ManifestFile("/etc/x", 1, hash))) to "unsafe path",
            good.copy(files = listOf(ManifestFile("lib/../../x", 1, hash))) to "unsafe path",
            good.copy(files = listOf(ManifestFile("lib\\x", 1, hash))) to "unsafe path",
            good.copy(files = listOf(ManifestFile("lib//x", 1, hash))) to "unsafe path",
            good.copy(files = listOf(ManifestFile("C:/x", 1, hash))) to "unsafe path",
            good.copy(files = listOf(ManifestFile("lib/game.jar", 1, hash.uppercase()))) to "no valid sha256",
            good.copy(files = listOf(ManifestFile("lib/game.jar", -1, hash))) to "negative size",
            good.copy(classpath = listOf("lib/other.jar")) to "not a listed file",
        )
        // Each case must throw UpdateException with a message containing the expected phrase, so a
        // refusal for some other reason fails the test.
        for ((manifest, why) in bad) {
            val e = assertThrows(UpdateException::class.java) { manifest.validate() }
            assertTrue(why in e.message!!, "${e.message} lacks '$why'")
        }
    }

    @Test
    fun `parse reads the signed text back and ignores fields it does not know`() {
        // Replacing the closing brace keeps the text a valid JSON object while adding fields that
        // validate and parse do not know.
        val text = good.toJson().removeSuffix("}") + ""","futureBlock":{"version":9},"note":"x"}"""
        assertEquals(good, UpdateManifest.parse(text.toByteArray()))
        assertThrows(UpdateException::class.java) { UpdateManifest.parse("""{"build":"3"}""".toByteArray()) }
        assertThrows(UpdateException::class.java) { UpdateManifest.parse("[1]".toByteArray()) }
    }
}
