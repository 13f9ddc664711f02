package com.obnoria.launcher

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class JsonTest {
    @Test
    fun `parse gives ordered maps, lists, Long, Double, Boolean and null, and write gives all but Double back`() {
        val text = """{"b":[1,-2,true,null],"a":"q\"\\\n\u00e9","e":{},"l":[]}"""
        val value = Json.parse(text)
        assertEquals(linkedMapOf("b" to listOf(1L, -2L, true, null), "a" to "q\"\\\né", "e" to emptyMap<String, Any>(), "l" to emptyList<Any>()), value)
        assertEquals(listOf("b", "a", "e", "l"), (value as Map<*, *>).keys.toList())
        assertEquals(value, Json.parse(Json.write(value, pretty = true)))
        assertEquals(listOf(-25.0), Json.parse("[-2.5e1]"))
        assertEquals("""{"n":7,"m":[]}""", Json.write(linkedMapOf("n" to 7, "m" to emptyList<Int>())))
    }

    @Test
    fun `bad input throws ParseException`() {
        for (bad in listOf("", "{", "[1,]", "{\"a\" 1}", "\"x", "\"\\q\"", "01x", "tru", "{} {}", "\"\\u12\"")) {
            assertThrows(Json.ParseException::class.java, { Json.parse(bad) }, bad)
        }
    }
}
