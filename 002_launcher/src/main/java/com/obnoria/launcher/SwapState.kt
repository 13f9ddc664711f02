package com.obnoria.launcher

/**
 * The persisted launcher swap state.
 *
 *   state   : "" (no swap) | "trial" | "ok" | "reverted"
 *   folder  : the active launcher folder; null when none is set
 *   version : the version number of the active launcher
 *   starts  : the start count kept for the current state
 *   blocked : launcher folder names that are blocked
 *   note    : free-text note
 *   previous: the previous launcher, if one is known
 */
data class SwapState(
    val state: String = "",
    val folder: String? = null,
    val version: Int = 0,
    val starts: Int = 0,
    val blocked: Set<String> = emptySet(),
    val note: String = "",
    val previous: PreviousLauncher? = null,
) {
    fun toJson(): String {
        // A linked map writes keys in this order, and blocked is sorted so the same set always
        // produces the same text.
        val top = linkedMapOf<String, Any?>(
            "format" to 1,
            "state" to state,
            "folder" to folder,
            "version" to version,
            "starts" to starts,
            "blocked" to blocked.sorted(),
            "note" to note,
            "previous" to previous?.let {
                linkedMapOf<String, Any?>("folder" to it.folder, "version" to it.version, "jars" to it.jars)
            },
        )
        return Json.write(top, pretty = true)
    }

    companion object {
        const val TRIAL = "trial"
        const val OK = "ok"
        const val REVERTED = "reverted"

        /** Parses tolerantly: bad or missing fields fall back to defaults; throws if the text is not an object. */
        fun parse(text: String): SwapState {
            @Suppress("UNCHECKED_CAST")
            val root = Json.parse(text) as? Map<String, Any?> ?: throw IllegalArgumentException("not an object")
            fun str(key: String) = root[key] as? String
            // Only a Long value counts; a missing key or any other type gives 0, and toInt keeps
            // just the low 32 bits of an out-of-range value.
            fun int(key: String) = (root[key] as? Long)?.toInt() ?: 0
            // Non-string or invalid folder names are dropped one by one instead of failing the
            // parse.
            @Suppress("UNCHECKED_CAST")
            val blocked = (root["blocked"] as? List<Any?> ?: emptyList())
                .mapNotNull { (it as? String)?.takeIf(SelfInstall::isFolderName) }
                .toSet()
            return SwapState(
                state = str("state") ?: "",
                folder = str("folder")?.takeIf(SelfInstall::isFolderName),
                version = int("version"),
                starts = int("starts"),
                blocked = blocked,
                note = str("note") ?: "",
                previous = (root["previous"] as? Map<*, *>)?.let { previousOf(it) },
            )
        }

        /** Null unless the folder is valid and every jar entry is a valid jar name (and there is at least one). */
        private fun previousOf(p: Map<*, *>): PreviousLauncher? {
            val folder = (p["folder"] as? String)?.takeIf(SelfInstall::isFolderName) ?: return null
            // The return inside map leaves previousOf itself, so one non-string jar entry discards
            // the whole previous launcher, not just that entry.
            val jars = (p["jars"] as? List<*> ?: emptyList<Any?>()).map { it as? String ?: return null }
            if (jars.isEmpty() || !jars.all(SelfInstall::isJarName)) return null
            return PreviousLauncher(folder, (p["version"] as? Long)?.toInt() ?: 0, jars)
        }
    }
}
