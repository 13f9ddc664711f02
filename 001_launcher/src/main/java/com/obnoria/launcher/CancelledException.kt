/*
 * Thrown by Downloader when the caller's cancel check returns true.
 */
package com.obnoria.launcher

class CancelledException : Exception("cancelled")
