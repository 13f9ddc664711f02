/*
 * Turns standard-alphabet base64 text into bytes, rejecting bad characters, bad lengths and
 * misplaced padding with IllegalArgumentException. Full four-character groups are decoded first,
 * then a trailing group of two or three characters.
 */
package com.obnoria.launcher

/** Base64 decoder (standard alphabet, `=` padding). */
object PureBase64 {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
    /**
     * Maps each ASCII code to its 6-bit value and leaves -1 for characters outside the alphabet,
     * which value() rejects.
     */
    private val TABLE: IntArray = IntArray(128) { -1 }.apply {
        for (i in ALPHABET.indices) this[ALPHABET[i].code] = i
    }

    fun decode(input: String): ByteArray {
        val length = input.length
        if (length == 0) return ByteArray(0)
        var padding = 0
        if (input[length - 1] == '=') {
            // Padding is accepted only when the padded text is a whole number of four-character
            // groups.
            if (length % 4 != 0) throw IllegalArgumentException("Invalid base64 padding")
            padding = 1
            if (length >= 2 && input[length - 2] == '=') padding = 2
        }
        val dataLength = length - padding
        val remainder = dataLength % 4
        // A single leftover character carries only 6 bits, which is too few for a byte.
        if (remainder == 1) throw IllegalArgumentException("Invalid base64 length")
        val groups = dataLength / 4
        // 1 trailing group of 2 chars -> 1 byte; 3 chars -> 2 bytes.
        val tail = when (remainder) { 2 -> 1; 3 -> 2; else -> 0 }
        // For example, "TWE=" gives dataLength 3, groups 0 and tail 2, so the output holds 2
        // bytes.
        val out = ByteArray(groups * 3 + tail)
        var p = 0
        var o = 0
        repeat(groups) {
            val a = value(input[p++]); val b = value(input[p++])
            val c = value(input[p++]); val d = value(input[p++])
            val triple = (a shl 18) or (b shl 12) or (c shl 6) or d
            out[o++] = (triple ushr 16).toByte()
            out[o++] = (triple ushr 8).toByte()
            out[o++] = triple.toByte()
        }
        when (remainder) {
            2 -> {                      // two chars -> one byte
                val a = value(input[p++]); val b = value(input[p])
                out[o] = ((a shl 2) or (b ushr 4)).toByte()
            }
            3 -> {                      // three chars -> two bytes
                val a = value(input[p++]); val b = value(input[p++]); val c = value(input[p])
                // The three characters give 18 bits: ushr 10 yields the first byte, ushr 2 the
                // second, and the lowest 2 bits are dropped.
                val pair = (a shl 12) or (b shl 6) or c
                out[o++] = (pair ushr 10).toByte(); out[o] = (pair ushr 2).toByte()
            }
        }
        return out
    }

    private fun value(c: Char): Int {
        // Characters with codes of 128 or more lie outside the table and are treated as illegal.
        val v = if (c.code < TABLE.size) TABLE[c.code] else -1
        if (v < 0) throw IllegalArgumentException("Illegal base64 character")
        return v
    }
}
