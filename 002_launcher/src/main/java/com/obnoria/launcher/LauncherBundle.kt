package com.obnoria.launcher

/** A launcher build: its version, main class and classpath. */
data class LauncherBundle(val version: Int, val mainClass: String, val classpath: List<String>)
