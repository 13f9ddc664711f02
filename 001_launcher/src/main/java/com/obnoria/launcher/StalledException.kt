package com.obnoria.launcher

import java.io.IOException

/**
 * A transfer that stopped moving. A distinct type so callers can tell a stall apart from
 * other I/O failures.
 */
class StalledException(message: String) : IOException(message)
