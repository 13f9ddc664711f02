package com.obnoria.launcher

import java.io.IOException

/**
 * A download that broke off after its retries; the part file keeps what arrived, so the next start
 * resumes it.
 */
class DownloadBrokeOffException(cause: IOException) : IOException(cause.message, cause)
