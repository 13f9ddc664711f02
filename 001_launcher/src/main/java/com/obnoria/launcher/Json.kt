package com.obnoria.launcher

/**
 * The small JSON reader and writer the launcher's files need (manifests, state, swap state).
 * Objects read as maps that keep their key order, arrays as lists, whole numbers as Long, other
 * numbers as Double.
 */
object Json {
    class ParseException(message: String) : Exception(message)

    fun parse(text: String): Any? {
        val reader = Reader(text)
        val value = reader.value()
        reader.skipSpace()
        if (reader.pos < text.length) throw reader.fail("unexpected text after the value")
        return value
    }

    /** Writes maps, lists, strings, whole numbers (Int, Long), Boolean and null. */
    fun write(value: Any?, pretty: Boolean = false): String =
        StringBuilder().also { write(it, value, pretty, "") }.toString()

    private fun write(out: StringBuilder, value: Any?, pretty: Boolean, indent: String) {
        val inner = if (pretty) "$indent  " else ""
        val newline = if (pretty) "\n" else ""
        when (value) {
            null -> out.append("null")
            is String -> quote(out, value)
            is Int, is Long, is Boolean -> out.append(value.toString())
            is Map<*, *> -> {
                if (value.isEmpty()) { out.append("{}"); return }
                out.append('{').append(newline)
                value.entries.forEachIndexed { i, (k, v) ->
                    if (i > 0) out.append(',').append(newline)
                    out.append(inner)
                    quote(out, k.toString())
                    out.append(if (pretty) ": " else ":")
                    write(out, v, pretty, inner)
                }
                out.append(newline).append(indent).append('}')
            }
            is Iterable<*> -> {
                if (!value.iterator().hasNext()) { out.append("[]"); return }
                out.append('[').append(newline)
                value.forEachIndexed { i, v ->
                    if (i > 0) out.append(',').append(newline)
                    out.append(inner)
                    write(out, v, pretty, inner)
                }
                out.append(newline).append(indent).append(']')
            }
            else -> throw IllegalArgumentException("cannot write ${value.javaClass.name} as JSON")
        }
    }

    private fun quote(out: StringBuilder, s: String) {
        out.append('"')
        for (c in s) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else -> if (c < ' ') out.append("\\u%04x".format(c.code)) else out.append(c)
            }
        }
        out.append('"')
    }

    private class Reader(val text: String) {
        var pos = 0

        fun fail(why: String) = ParseException("$why at offset $pos")

        fun skipSpace() {
            while (pos < text.length && text[pos] in " \t\r\n") pos++
        }

        fun value(): Any? {
            skipSpace()
            if (pos >= text.length) throw fail("unexpected end of input")
            return when (val c = text[pos]) {
                '{' -> obj()
                '[' -> array()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> if (c == '-' || c in '0'..'9') number() else throw fail("unexpected '$c'")
            }
        }

        private fun word(w: String, v: Any?): Any? {
            if (!text.startsWith(w, pos)) throw fail("unexpected word")
            pos += w.length
            return v
        }

        private fun expect(c: Char) {
            skipSpace()
            if (pos >= text.length || text[pos] != c) throw fail("expected '$c'")
            pos++
        }

        private fun obj(): Map<String, Any?> {
            pos++
            val map = LinkedHashMap<String, Any?>()
            skipSpace()
            if (pos < text.length && text[pos] == '}') return map.also { pos++ }
            while (true) {
                skipSpace()
                if (pos >= text.length || text[pos] != '"') throw fail("expected a key")
                val key = string()
                expect(':')
                map[key] = value()
                skipSpace()
                if (pos < text.length && text[pos] == ',') { pos++; continue }
                expect('}')
                return map
            }
        }

        private fun array(): List<Any?> {
            pos++
            val list = ArrayList<Any?>()
            skipSpace()
            if (pos < text.length && text[pos] == ']') return list.also { pos++ }
            while (true) {
                list.add(value())
                skipSpace()
                if (pos < text.length && text[pos] == ',') { pos++; continue }
                expect(']')
                return list
            }
        }

        private fun string(): String {
            pos++
            val out = StringBuilder()
            while (true) {
                if (pos >= text.length) throw fail("unterminated string")
                val c = text[pos++]
                when {
                    c == '"' -> return out.toString()
                    c < ' ' -> throw fail("control character in a string")
                    c != '\\' -> out.append(c)
                    pos >= text.length -> throw fail("unterminated string")
                    else -> when (val e = text[pos++]) {
                        '"', '\\', '/' -> out.append(e)
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000C')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'u' -> {
                            val hex = text.substring(pos, minOf(pos + 4, text.length))
                            out.append(hex.takeIf { it.length == 4 }?.toIntOrNull(16)?.toChar() ?: throw fail("bad \\u escape"))
                            pos += 4
                        }
                        else -> throw fail("bad escape '\\$e'")
                    }
                }
            }
        }

        private fun number(): Any {
            val start = pos
            if (text[pos] == '-') pos++
            while (pos < text.length && (text[pos].isDigit() || text[pos] in ".eE+-")) pos++
            val s = text.substring(start, pos)
            val whole = s.toLongOrNull()
            if (whole != null) return whole
            if (!Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?").matches(s)) throw fail("bad number '$s'")
            return s.toDouble()
        }
    }
}

/** The whole number at [key], or null when it is missing or not a whole number. */
fun Map<*, *>.long(key: String): Long? = this[key] as? Long

/** The string at [key]; throws when it is missing or not a string. */
fun Map<*, *>.str(key: String): String =
    this[key] as? String ?: throw IllegalArgumentException("$key is missing or not a string")

/** The whole number at [key]; throws when it is missing or not a whole number. */
fun Map<*, *>.number(key: String): Long =
    long(key) ?: throw IllegalArgumentException("$key is missing or not a whole number")

/** The whole number at [key] as an Int; throws as [number] does. */
fun Map<*, *>.whole(key: String): Int = number(key).toInt()

/** The strings at [key]; throws when it is missing or holds anything else. */
fun Map<*, *>.strings(key: String): List<String> =
    (this[key] as? List<*>)?.map { it as? String ?: throw IllegalArgumentException("$key holds a non-string") }
        ?: throw IllegalArgumentException("$key is missing")
