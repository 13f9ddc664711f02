package com.obnoria.launcher

import java.net.URI
import java.net.URLEncoder

/**
 * One DNS-over-HTTPS resolver answering JSON queries at [base]. [label] is for logs.
 */
class DohEndpoint(
    val label: String,
    private val base: String,
) {
    /** GET request for the A records of [name]. */
    fun query(name: String): URI = URI(base + "?name=" + URLEncoder.encode(name, Charsets.UTF_8) + "&type=A")

    /**
     * Logs and messages show an endpoint by its label alone.
     */
    override fun toString(): String = label
}
