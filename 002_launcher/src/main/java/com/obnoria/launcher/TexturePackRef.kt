package com.obnoria.launcher

/**
 * A texture pack reference: its version, index name, sizes and file count.
 */
data class TexturePackRef(
    val version: Int,
    val index: String,
    val indexSize: Long,
    val files: Int,
    val bytes: Long,
    val download: Long,
)
