package com.obnoria.launcher

/**
 * A previously installed launcher: its folder, version and logical jar names.
 */
data class PreviousLauncher(
    /** Install folder of the previous launcher. */
    val folder: String,
    /** Its version id. */
    val version: Int,
    /** Its logical jar names. */
    val jars: List<String>,
)
