package com.obnoria.launcher

/**
 * Progress reporting from the pipeline to a UI: status, detail, fraction, skip and prompts.
 * [NONE] ignores everything.
 */
interface Progress {
    /** Top-level headline. */
    fun status(text: String) {}

    /** Sub-line detail. */
    fun detail(text: String) {}

    /** Determinate fraction, or null = indeterminate. */
    fun fraction(value: Double?) {}

    /** Whether a Skip affordance may be shown. */
    fun allowSkip(allowed: Boolean) {}

    /** Whether the user clicked Skip. */
    fun skipRequested(): Boolean = false

    /** Show an error to the user. No-op by default. */
    fun error(title: String, message: String) {}

    /**
     * Ask a question with mutually exclusive answers; returns 0..[options].lastIndex, or -1 if
     * dismissed.
     */
    fun choose(title: String, message: String, options: List<String>): Int = -1

    /** Tear the presentation down. No-op by default. */
    fun close() {}

    companion object {
        /**
         * Every call uses the defaults, so choose returns -1 as if dismissed and skipRequested is
         * always false.
         */
        val NONE: Progress = object : Progress {}
    }
}
