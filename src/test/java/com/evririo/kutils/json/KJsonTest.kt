/*
 * Checks the JSON wrappers against one fixed object. The get accessors answer null for a missing
 * key, a value of another type, a JSON null or a null receiver. The opt accessors convert numbers
 * and strings, and otherwise fall back to a default. Nested values come back as the wrappers
 * themselves, toString output parses back to an equal value, and malformed or mistyped text throws
 * JSONException.
 */
package com.evririo.kutils.json

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KJsonTest {
    /**
     * The key n is a number, s a numeric string and t a non-numeric one, b the string "true", nul
     * a JSON null, and o nests an array holding an object and then a number. The value big,
     * 5000000000, is above the Int maximum of 2147483647.
     */
    private val json = KJsonObject("""{"n":12,"s":"7","t":"x","b":"true","nul":null,"o":{"a":[{"k":1},2]},"big":5000000000}""")

    @Test
    fun getAnswersNullForMissingKeyWrongTypeAndNullReceiver() {
        assertEquals(12, json.getInt("n"))
        // getInt refuses the numeric string, although optInt below converts it to 7.
        assertNull(json.getInt("s"))
        assertNull(json.getInt("missing"))
        assertNull(json.getString("n"))
        assertNull(json.getArray("o"))
        assertNull(json.getString("nul"))
        val none: KJsonObject? = null
        // The receiver is a null KJsonObject?, so these accessors are extensions on the nullable
        // type.
        assertNull(none.getInt("n"))
        assertNull(none.getString("s"))
    }

    @Test
    fun optConvertsNumbersAndStringsElseDefault() {
        assertEquals(7, json.optInt("s"))
        assertEquals(3, json.optInt("t", 3))
        assertEquals(5000000000L, json.optLong("big"))
        assertEquals("12", json.optString("n"))
        assertEquals("d", json.optString("o", "d"))
        assertEquals("d", json.optString("nul", "d"))
        assertTrue(json.optBoolean("b"))
        // The string "x" is no boolean, so the given default true comes back.
        assertEquals(true, json.optBoolean("t", true))
        val none: KJsonObject? = null
        assertEquals(4, none.optInt("n", 4))
        assertTrue(none.optArray("a").isEmpty())
        assertTrue(none.optObject("o").isEmpty())
    }

    @Test
    fun nestedValuesBecomeKJsonAndArrayAccessorsSkipOtherTypes() {
        // o.a is [{"k":1},2]: index 0 holds an object and index 1 a number.
        val array = json.optObject("o").getArray("a")!!
        assertEquals(1, array.getObject(0).getInt("k"))
        assertNull(array.getObject(1))
        // An index past the end answers null rather than throwing.
        assertNull(array.getObject(5))
        assertTrue(array.optObject(1).isEmpty())
        assertEquals(1, array.objects().size)
        val none: KJsonArray? = null
        assertNull(none.getObject(0))
        assertTrue(none.objects().isEmpty())
    }

    @Test
    fun toStringParsesBackToTheSameValues() {
        // The string needs a quote, a backslash and a newline escaped, l holds a JSON null, and m
        // nests the whole fixture.
        val obj = KJsonObject("q" to "a\"b\\c\n", "d" to 1.5, "l" to listOf(true, null), "m" to json)
        assertEquals(obj, KJsonObject(obj.toString()))
        assertEquals(KJsonArray("[1,[\"x\"],{}]"), KJsonArray(KJsonArray("[1,[\"x\"],{}]").toString()))
    }

    @Test
    fun badTextThrows() {
        listOf({ KJsonObject("{\"a\":") }, { KJsonObject("[]") }, { KJsonArray("{}") }, { KJsonArray("") }).forEach {
            try {
                it()
                // AssertionError is no JSONException, so it escapes the catch and fails the test.
                throw AssertionError("no JSONException")
            } catch (e: JSONException) {
            }
        }
    }
}
