package com.obnoria.launcher

/** Where an installed version came from. */
enum class VersionSource {
    /** Assembled from the update server. */
    USER,
    /** Shipped with the installer. */
    BUNDLED
}
