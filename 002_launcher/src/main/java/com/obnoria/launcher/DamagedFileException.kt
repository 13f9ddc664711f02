package com.obnoria.launcher

/**
 * A manifest [file] failed a check; [problem] says how.
 */
class DamagedFileException(
    val file: ManifestFile,
    val problem: String,
) : Exception("${file.path} $problem")
