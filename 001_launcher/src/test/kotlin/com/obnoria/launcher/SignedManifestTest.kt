package com.obnoria.launcher

import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SignedManifestTest {
    private val pair = UpdateKeys.generate()
    private val manifest = UpdateManifest(
        build = 1, version = "1", mainClass = "m.Main", classpath = emptyList(),
        files = listOf(ManifestFile("lib/a.jar", 1, "c".repeat(64))),
    )
    private val envelope = SignedManifest.sign(manifest, pair.private, pair.public)

    private fun refused(bytes: ByteArray, keys: List<java.security.PublicKey> = listOf(pair.public)): String =
        assertThrows(UpdateException::class.java) { SignedManifest.open(bytes, keys) }.message!!

    @Test
    fun `only a payload signed by a trusted key opens`() {
        val opened = SignedManifest.open(envelope, listOf(UpdateKeys.generate().public, pair.public))
        assertEquals(manifest, opened.manifest)
        assertEquals(UpdateKeys.keyId(pair.public), opened.keyId)

        val root = Json.parse(String(envelope)) as Map<*, *>
        val tampered = String(Base64.getDecoder().decode(root.str("payload"))).replace("\"build\":1", "\"build\":2")
        val forged = Json.write(root + ("payload" to Base64.getEncoder().encodeToString(tampered.toByteArray())))
        assertTrue("manifest key ${UpdateKeys.keyId(pair.public)}" in refused(forged.toByteArray()))
        assertTrue("no update key" in refused(envelope, emptyList()))
        assertTrue("unsupported format 2" in refused(Json.write(root + ("format" to 2)).toByteArray()))
        assertTrue("payload is not base64" in refused(Json.write(root + ("payload" to "%%")).toByteArray()))
        assertTrue("not a JSON object" in refused("[]".toByteArray()))
    }
}
