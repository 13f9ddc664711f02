package com.obnoria.launcher

import java.net.URI
import java.nio.file.Path
import java.nio.file.Paths
import java.security.PublicKey
import java.util.Properties

/**
 * Launcher inputs read from the bundled [RESOURCE] properties file.
 *
 * [manifestUrl] may be absent. [publicKeys] verify updates; an empty list makes
 * the launcher report itself as failed (see [main]).
 */
data class LauncherConfig(
    val profile: String,
    val manifestUrl: URI?,
    val publicKeys: List<PublicKey>,
) {
    companion object {
        const val RESOURCE = "/ns99/launcher.properties"
        const val LAUNCHER_VERSION = 5

        const val DEFAULT_MIN_LAUNCHER = 1

        /**
         * System property naming a bundled game directory, e.g.
         * `-Dns99.bundled.dir`.
         */
        const val BUNDLED_DIR_PROPERTY = "ns99.bundled.dir"

        /**
         * Reads [RESOURCE] from the classpath; a missing resource parses as
         * empty properties.
         */
        fun load(): LauncherConfig {
            val props = Properties()
            LauncherConfig::class.java.getResourceAsStream(RESOURCE)?.use { props.load(it) }
            return parse(props)
        }

        fun parse(props: Properties): LauncherConfig {
            // A missing or blank manifestUrl yields null. A present one must pass
            // Downloader.requireSecure, so a rejected URL makes parse, and so load, throw.
            val url = props.getProperty("manifestUrl")?.trim().orEmpty()
            // Comma-separated list with blank entries dropped, so "a, ,b" gives two keys. Each is
            // parsed by UpdateKeys.parsePublicKey, so one bad key fails the whole config.
            val keys =
                props.getProperty("updatePublicKeys")
                    ?.split(',')?.map { it.trim() }
                    ?.filter { it.isNotEmpty() }
                    .orEmpty()
            // A missing or blank profile becomes "dev".
            val profile = props.getProperty("profile")?.trim().orEmpty().ifEmpty { "dev" }
            return LauncherConfig(
                profile = profile,
                manifestUrl = url.takeIf { it.isNotEmpty() }?.let { URI(it).also(Downloader::requireSecure) },
                publicKeys = keys.map(UpdateKeys::parsePublicKey),
            )
        }

        /**
         * Per-OS data directory, overridable with `ns99.launcher.dataDir`.
         */
        fun defaultDataDir(): Path {
            // A blank override is ignored rather than resolving to a relative path.
            System.getProperty("ns99.launcher.dataDir")?.takeIf { it.isNotBlank() }
                ?.let { return Paths.get(it) }
            val home = Paths.get(System.getProperty("user.home"))
            val os = System.getProperty("os.name").orEmpty()
            return if (os.startsWith("Windows")) {
                // Falls back to user.home/AppData/Local when LOCALAPPDATA is unset or blank.
                val local = System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
                    ?.let(Paths::get) ?: home.resolve("AppData").resolve("Local")
                local.resolve("NewSchool99")
            } else {
                // Falls back to user.home/.local/share when XDG_DATA_HOME is unset or blank.
                val xdg = System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }
                    ?.let(Paths::get) ?: home.resolve(".local").resolve("share")
                xdg.resolve("newschool99")
            }
        }

        /**
         * Where a bundled base lives: the [BUNDLED_DIR_PROPERTY] override, else the
         * `game/` folder in the app directory named by `jpackage.app-path`, else
         * `game/` beside the running jar or classes directory.
         */
        fun defaultBundledDir(): Path? {
            System.getProperty(BUNDLED_DIR_PROPERTY)?.takeIf { it.isNotBlank() }
                ?.let { return Paths.get(it) }
            SelfInstall.appDirOf(System.getProperty("jpackage.app-path"))?.let { return it.resolve("game") }
            // Any failure to resolve the code source means there is no bundled directory.
            val location = runCatching {
                Paths.get(LauncherConfig::class.java.protectionDomain.codeSource.location.toURI())
            }.getOrNull() ?: return null
            // A jar's sibling folder is used, so /opt/x/launcher.jar gives /opt/x/game. A classes
            // directory gets game/ inside itself.
            val base = if (location.toString().endsWith(".jar")) location.parent else location
            return base?.resolve("game")
        }
    }
}
