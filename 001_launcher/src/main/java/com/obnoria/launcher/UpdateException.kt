package com.obnoria.launcher

/**
 * An update the launcher must not act on: a bad manifest, signature or file. Not an IOException,
 * so the Updater tells it apart from an unreachable server, which only skips the update.
 */
class UpdateException(message: String, cause: Throwable? = null) : Exception(message, cause)
