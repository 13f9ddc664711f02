package com.obnoria.launcher

import java.net.URI
import java.nio.file.Path
import java.nio.file.Paths
import java.security.PublicKey
import java.util.Properties

/**
 * The launcher's baked-in configuration, read from `ns99/launcher.properties` packaged into the
 * jar.
 */
data class LauncherConfig(
    val profile: String,
    /** The production manifest URL, or null when none is configured. */
    val manifestUrl: URI?,
    /** Public keys parsed from the `updatePublicKeys` property. */
    val publicKeys: List<PublicKey>,
) {
    companion object {
        const val RESOURCE = "/ns99/launcher.properties"
        const val LAUNCHER_VERSION = 1

        fun load(): LauncherConfig {
            val props = Properties()
            // A missing resource leaves the properties empty, so the defaults apply.
            LauncherConfig::class.java.getResourceAsStream(RESOURCE)
                ?.use { props.load(it) }
            return parse(props)
        }

        fun parse(props: Properties): LauncherConfig {
            // A missing or blank manifestUrl means no manifest URL (null) rather than an error.
            val rawUrl = props.getProperty("manifestUrl").orEmpty().trim()
            // Entries are comma-separated. Empty entries, such as one after a trailing comma, are
            // dropped, so a missing property yields no keys.
            val keys = props.getProperty("updatePublicKeys").orEmpty()
                .split(',')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            // A missing or blank profile becomes "dev".
            val profile = props.getProperty("profile").orEmpty().trim().ifEmpty { "dev" }
            // A non-empty URL must pass Downloader.requireSecure. That failure or a URI syntax
            // error propagates out of load, and main exits with code 2.
            val manifestUrl = if (rawUrl.isEmpty()) null else URI(rawUrl).also(Downloader::requireSecure)
            return LauncherConfig(
                profile = profile,
                manifestUrl = manifestUrl,
                publicKeys = keys.map { key -> UpdateKeys.parsePublicKey(key) },
            )
        }

        /**
         * Default data directory. Overridable with `-Dns99.launcher.dataDir`.
         */
        fun defaultDataDir(): Path {
            // A non-blank system property wins. A blank one falls through to the platform default.
            System.getProperty("ns99.launcher.dataDir")?.takeIf(String::isNotBlank)?.let(Paths::get)?.let { return it }
            val home = Paths.get(System.getProperty("user.home"))
            val os = System.getProperty("os.name").orEmpty()
            return when {
                os.startsWith("Windows") -> {
                    val local = System.getenv("LOCALAPPDATA")?.takeIf(String::isNotBlank)?.let(Paths::get)
                        ?: home.resolve("AppData").resolve("Local")
                    local.resolve("NewSchool99")
                }
                else -> {
                    // A blank XDG_DATA_HOME counts as unset. For example, with it unset and home
                    // /home/u, this gives /home/u/.local/share/newschool99.
                    val xdg = System.getenv("XDG_DATA_HOME")?.takeIf(String::isNotBlank)?.let(Paths::get)
                        ?: home.resolve(".local").resolve("share")
                    xdg.resolve("newschool99")
                }
            }
        }

        /**
         * The `game` directory beside the launcher jar, or inside the classes directory when the
         * launcher does not run from a jar. Null when the code location cannot be determined.
         */
        fun defaultBundledDir(): Path? {
            // Any failure, such as no code source or a location that is not a file path, yields
            // null.
            val location = runCatching {
                Paths.get(LauncherConfig::class.java.protectionDomain.codeSource.location.toURI())
            }.getOrNull() ?: return null
            // For /opt/ns/launcher.jar the base is /opt/ns, giving /opt/ns/game.
            val base = if (location.toString().endsWith(".jar")) location.parent else location
            return base?.resolve("game")
        }
    }
}
