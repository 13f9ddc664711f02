package com.obnoria.launcher

import java.io.IOException

/**
 * [file] could not be accessed; wraps the underlying [IOException].
 */
class FileBlockedException(
    val file: String,
    cause: IOException,
) : IOException("$file: ${cause.javaClass.name}: ${cause.message}", cause)
