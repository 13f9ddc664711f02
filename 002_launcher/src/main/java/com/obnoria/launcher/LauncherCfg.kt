/*
 * Reads and rewrites the jpackage .cfg text line by line, keeping each line's own terminator so
 * that joining the pieces reproduces the file exactly. Class path lines are sorted into launcher
 * entries, which point into a named folder under SelfInstall.FOLDER, and installer entries.
 * withLauncher first strips every launcher entry, then inserts the new ones just before the first
 * remaining class path line.
 */
package com.obnoria.launcher

/**
 * The installed program's settings file as jpackage writes it (`app/<App>.cfg`): `app.mainclass=`
 * and one `app.classpath=$APPDIR/...` line per entry, in class path order. A launcher update's
 * entries name `$APPDIR/launcher/<folder>/<jar>` and come before the installer's own entries,
 * which always stay. Every other byte of the file is kept as it is.
 */
object LauncherCfg {
    private const val CLASSPATH = "app.classpath="
    private const val MAIN_CLASS = "app.mainclass="
    private const val APPDIR = "\$APPDIR"

    /** A class path line: the line as written (terminator included) and its value. */
    private class Line(val text: String) {
        /**
         * Null for any line that is not a class path line. Surrounding whitespace and the
         * terminator are ignored when matching.
         */
        val value: String? = text.trimEnd('\r', '\n').trim().takeIf { it.startsWith(CLASSPATH) }?.removePrefix(CLASSPATH)

        /** The launcher folder and jar of a `$APPDIR/launcher/<folder>/<jar>` entry (either slash), else null. */
        val launcher: Pair<String, String>? = value?.takeIf { it.startsWith(APPDIR) }?.removePrefix(APPDIR)
            ?.takeIf { it.startsWith('/') || it.startsWith('\\') }
            ?.substring(1)?.split('/', '\\')
            ?.takeIf { it.size == 3 && it[0] == SelfInstall.FOLDER && SelfInstall.isFolderName(it[1]) }
            ?.let { it[1] to it[2] }
    }

    /**
     * Splitting at the empty position after each newline keeps the newline with its line. For
     * example, "a\nb" gives "a\n" and "b", and the empty piece after a final newline is dropped.
     */
    private fun lines(text: String): List<Line> = Regex("(?<=\n)").split(text).filter { it.isNotEmpty() }.map(::Line)

    fun mainClass(text: String): String? =
        lines(text).map { it.text.trim() }.firstOrNull { it.startsWith(MAIN_CLASS) }?.removePrefix(MAIN_CLASS)

    /** The installer's own class path entries, in order. */
    fun installerClasspath(text: String): List<String> =
        lines(text).filter { it.value != null && it.launcher == null }.map { it.value!! }

    /** The launcher folder the class path starts from, or null while the installer's launcher runs. */
    fun folder(text: String): String? = lines(text).firstOrNull { it.value != null }?.launcher?.first

    /** The jar names the class path takes from launcher [folder], in order. */
    fun jars(text: String, folder: String): List<String> =
        lines(text).mapNotNull { it.launcher }.filter { it.first == folder }.map { it.second }

    /** The settings with [folder]'s [jars] first on the class path, before the installer's entries. */
    fun withLauncher(text: String, folder: String, jars: List<String>): String {
        val lines = lines(installerOnly(text))
        // With no class path line at all, the new entries go at the end of the file.
        val first = lines.indexOfFirst { it.value != null }.takeIf { it >= 0 } ?: lines.size
        // The new entries copy their style from this line. When there is none, forward slashes and
        // LF are used.
        val model = lines.getOrNull(first)?.text ?: (CLASSPATH + "\n")
        // New lines take the installer line's slash and line ending.
        val slash = if (model.contains("$APPDIR\\")) "\\" else "/"
        val ending = if (model.endsWith("\r\n")) "\r\n" else "\n"
        // Each jar becomes app.classpath=$APPDIR, then SelfInstall.FOLDER, folder and the jar name
        // joined by the chosen slash, ending with the chosen line ending.
        val added = jars.map { "$CLASSPATH$APPDIR$slash${SelfInstall.FOLDER}$slash$folder$slash$it$ending" }
        val texts = lines.map { it.text }
        return (texts.take(first) + added + texts.drop(first)).joinToString("")
    }

    /** The settings with only the installer's class path. */
    fun installerOnly(text: String): String = lines(text).filter { it.launcher == null }.joinToString("") { it.text }
}
