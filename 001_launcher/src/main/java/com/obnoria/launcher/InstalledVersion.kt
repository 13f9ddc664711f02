package com.obnoria.launcher

import java.nio.file.Path
import kotlin.io.path.name

/** A version that is on disk and verified, wherever it lives. */
class InstalledVersion(val dir: Path, val verified: VerifiedManifest, val source: VersionSource) {
    val manifest: UpdateManifest get() = verified.manifest
    val build: Int get() = manifest.build

    /** The directory's own name. */
    val name: String get() = dir.name

    /** Where a manifest-relative path is materialized. */
    fun path(file: ManifestFile): Path = path(file.path)

    /**
     * Manifest paths use '/', which is converted to the file system's separator: "lib/game.jar"
     * becomes lib\game.jar on Windows.
     */
    fun path(relative: String): Path =
        dir.resolve(relative.replace('/', dir.fileSystem.separator.first()))

    override fun toString(): String = "build $build (${manifest.version}, ${source.name.lowercase()}) in $dir"
}
