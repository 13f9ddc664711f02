package com.obnoria.launcher

/** A [Progress] that just logs the status text and errors. */
class LogProgress(private val log: (String) -> Unit) : Progress {
    private var last = ""
    override fun status(text: String) {
        // Identical consecutive status text is logged once; last is updated either way.
        if (text != last) log(text); last = text
    }
    override fun error(title: String, message: String) = log("$title: " + message.replace('\n', ' '))
}
