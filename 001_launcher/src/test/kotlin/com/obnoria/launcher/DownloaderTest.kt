package com.obnoria.launcher

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertDoesNotThrow
import org.junit.jupiter.api.io.TempDir

class DownloaderTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `plain http is allowed only to loopback`() {
        assertThrows(UpdateException::class.java) { Downloader.requireSecure(URI("http://updates.example/m.json")) }
        assertThrows(UpdateException::class.java) { Downloader.requireSecure(URI("ftp://localhost/m.json")) }
        assertDoesNotThrow { Downloader.requireSecure(URI("http://127.0.0.1:8000/m.json")) }
        assertDoesNotThrow { Downloader.requireSecure(URI("https://updates.example/m.json")) }
    }

    @Test
    fun `a stale part is downloaded again from zero and bytes that miss their hash are dropped`() {
        TestSite(dir).use { site ->
            val bytes = ByteArray(5000) { (it * 7).toByte() }
            Files.createDirectories(site.publish.resolve("files"))
            Files.write(site.publish.resolve("files/blob"), bytes)
            val uri = site.manifestUrl.resolve("files/blob")
            val part = dir.resolve("dl/blob.part")
            Files.createDirectories(part.parent)
            // A part longer than the file cannot be its prefix.
            Files.write(part, ByteArray(6000))
            Downloader().download(uri, part, ManifestFile("lib/blob", 5000, Hashes.sha256(bytes)))
            assertArrayEquals(bytes, Files.readAllBytes(part))

            Files.write(part, ByteArray(1000))
            assertThrows(UpdateException::class.java) {
                Downloader().download(uri, part, ManifestFile("lib/blob", 5000, Hashes.sha256(bytes)))
            }
            assertFalse(Files.exists(part))
        }
    }
}
