/*
 * Checks LauncherCfg's edits to a jpackage .cfg text. A launcher folder's jars are put ahead of
 * the installer's class path, read back, replaced by another folder, and removed again so that the
 * original text returns exactly.
 */
package com.obnoria.launcher

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LauncherCfgTest {
    /** As jpackage writes it on Windows: backslashes and CRLF. */
    private val cfg = "[Application]\r\napp.classpath=\$APPDIR\\ns99-launcher.jar\r\napp.classpath=\$APPDIR\\kotlin-stdlib.jar\r\n" +
        "app.mainclass=com.obnoria.launcher.LauncherKt\r\n\r\n[JavaOptions]\r\njava-options=-Djpackage.app-version=1.0\r\n"

    @Test
    fun `a launcher folder goes first on the class path and comes out again byte for byte`() {
        // The installer's own cfg names no launcher folder.
        assertNull(LauncherCfg.folder(cfg))
        // The folder's jars are written first, in the order given, as
        // $APPDIR\launcher\<folder>\<jar> lines.
        val with = LauncherCfg.withLauncher(cfg, "5-0123456789ab", listOf("ns99-launcher.jar", "kotlin-stdlib.jar"))

        assertTrue(with.startsWith("[Application]\r\napp.classpath=\$APPDIR\\launcher\\5-0123456789ab\\ns99-launcher.jar\r\n"), with)
        assertEquals("5-0123456789ab", LauncherCfg.folder(with))
        assertEquals(listOf("ns99-launcher.jar", "kotlin-stdlib.jar"), LauncherCfg.jars(with, "5-0123456789ab"))
        assertEquals(listOf("\$APPDIR\\ns99-launcher.jar", "\$APPDIR\\kotlin-stdlib.jar"), LauncherCfg.installerClasspath(with))
        assertEquals("com.obnoria.launcher.LauncherKt", LauncherCfg.mainClass(with))
        // Removing the folder gives back the original text, including the backslashes and CRLF
        // line ends.
        assertEquals(cfg, LauncherCfg.installerOnly(with))

        // Another folder takes the first one's place; forward slashes are read the same.
        val other = LauncherCfg.withLauncher(with.replace('\\', '/'), "5-ba9876543210", listOf("a.jar"))
        assertEquals("5-ba9876543210", LauncherCfg.folder(other))
        // The replaced folder's jars are gone, so asking for them returns an empty list.
        assertEquals(emptyList<String>(), LauncherCfg.jars(other, "5-0123456789ab"))
        assertEquals(cfg.replace('\\', '/'), LauncherCfg.installerOnly(other))
    }
}
