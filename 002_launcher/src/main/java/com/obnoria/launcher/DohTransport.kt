package com.obnoria.launcher

import java.io.IOException
import java.net.URI

/** Performs one HTTPS GET. */
interface DohTransport {
    /** Body of the answer, or an [IOException] on any failure at all. */
    @Throws(IOException::class)
    fun get(
        query: URI,
        timeoutMs: Int,
    ): ByteArray
}
