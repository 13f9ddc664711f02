/*
 * Checks that UpdateManifest's toJson and parse round-trip a manifest, both with its renderer,
 * launcher and texturePack blocks set and with them left empty or null.
 */
package com.obnoria.launcher

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class UpdateManifest5Test {
    private val good = UpdateManifest(
        build = 2, version = "2", mainClass = "g.Main", classpath = listOf("lib/g.jar"),
        files = listOf(ManifestFile("lib/g.jar", 1, "a".repeat(64)), ManifestFile("launcher/ns99-launcher.jar", 2, "b".repeat(64))),
        renderer = mapOf("rdna4" to "legacy", "rdna4multi" to "on", "amd" to "noshadows"),
        launcher = LauncherBundle(5, "com.obnoria.launcher.LauncherKt", listOf("launcher/ns99-launcher.jar")),
        texturePack = TexturePackRef(1, "c".repeat(64), 10, 2, 20, 30),
    )

    @Test
    fun `launcher 5's blocks are written only when set, and read back`() {
        assertEquals(good, UpdateManifest.parse(good.toJson().toByteArray()))
        val plain = good.copy(renderer = emptyMap(), launcher = null, texturePack = null)
        // Searching for the quoted key names shows that an empty map or a null block leaves no key
        // at all in the JSON, not just an empty value.
        assertFalse(listOf("renderer", "launcher", "texturePack").any { "\"$it\"" in plain.toJson() })
        assertEquals(plain, UpdateManifest.parse(plain.toJson().toByteArray()))
    }
}
