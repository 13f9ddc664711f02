package com.obnoria.launcher

/**
 * The launcher's persistent state: [current] and [previous] are version-folder names,
 * [blocked] a set of ids.
 *
 * Reads are tolerant: missing or malformed entries fall back to empty values, and
 * folder names that could act as path segments are dropped.
 */
data class LauncherState(
    val current: String? = null,
    val previous: String? = null,
    val blocked: Set<Int> = emptySet(),
) {
    /** Serializes to the state file format (stable key order). */
    fun toJson(): String =
        Json.write(
            linkedMapOf<String, Any?>(
                "format" to 1,
                "current" to current,
                "previous" to previous,
                "blocked" to blocked.sorted(),
            ),
            pretty = true,
        )

    companion object {
        /** Parses the state file; throws [IllegalArgumentException] when it isn't a JSON object. */
        fun parse(text: String): LauncherState {
            // Only a non-object root throws; every field below falls back to an empty value
            // instead.
            val root = Json.parse(text) as? Map<*, *>
                ?: throw IllegalArgumentException("state is not an object")
            // Only Long entries survive and anything else in the list is dropped. A missing or
            // non-list value gives an empty set. toInt keeps the low 32 bits of out-of-range
            // numbers.
            val blocked = (root["blocked"] as? List<*>)
                ?.mapNotNull { (it as? Long)?.toInt() }
                ?.toSet()
                ?: emptySet()
            return LauncherState(
                current = root.folder("current"),
                previous = root.folder("previous"),
                blocked = blocked,
            )
        }

        /** A single version-folder name, or null when malformed — never a path segment. */
        private fun Map<*, *>.folder(key: String): String? {
            val name = this[key] as? String ?: return null
            // A leading dot rejects ".", ".." and hidden names; either separator would make the
            // name a path.
            if (name.isEmpty() || '/' in name || '\\' in name || name.startsWith(".")) return null
            return name
        }
    }
}
