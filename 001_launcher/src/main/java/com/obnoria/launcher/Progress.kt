package com.obnoria.launcher

/**
 * Progress and operator feedback; every method defaults to a no-op.
 */
interface Progress {
    fun status(text: String) {}
    fun detail(text: String) {}
    fun fraction(value: Double?) {}
    fun allowSkip(allowed: Boolean) {}
    fun skipRequested(): Boolean = false
    fun error(title: String, message: String) {}
    fun close() {}

    companion object {
        /**
         * NONE ignores all feedback and never requests a skip.
         */
        val NONE = object : Progress {}
    }
}
