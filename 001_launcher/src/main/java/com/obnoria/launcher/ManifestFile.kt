package com.obnoria.launcher

/** One file of a manifest: its [path], expected [size] and [sha256] digest. */
data class ManifestFile(val path: String, val size: Long, val sha256: String)
