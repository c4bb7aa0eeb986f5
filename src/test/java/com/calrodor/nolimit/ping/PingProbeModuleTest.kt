/*
 * Exercises measureLatencies through the activity's React context; the helper builds an array of
 * id and host maps and waits on the promise. The tests fix four rules. Results keep the input
 * order. A host that cannot be resolved gets a null pingMs, while reachable ones get at least 1
 * ms. A blank host rejects the whole call. An empty list resolves to an empty array.
 */
package com.calrodor.nolimit.ping

import com.calrodor.nolimit.MainActivity
import com.calrodor.nolimit.TestPromise
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PingProbeModuleTest {
    private val module = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .reactActivityDelegate.currentReactContext!!.getNativeModule("PingProbe") as PingProbeModule

    private fun measure(vararg targets: Pair<String, String>): TestPromise {
        val array = Arguments.createArray()
        for ((id, host) in targets) {
            array.pushMap(Arguments.createMap().apply { putString("id", id); putString("host", host) })
        }
        return TestPromise().also { module.measureLatencies(array, it) }.await()
    }

    @Test
    fun measuresInInputOrderWithNullForFailures() {
        val result = measure("a" to "localhost", "b" to "127.0.0.1", "c" to "nowhere.invalid").value as ReadableArray
        assertEquals(3, result.size())
        val entries = (0 until 3).map { result.getMap(it)!! }
        assertEquals(listOf("a", "b", "c"), entries.map { it.getString("id") })
        entries.take(2).forEach { assertTrue(it.getInt("pingMs") >= 1) }
        // hasKey together with isNull shows that the key is present with a null value, not left
        // out.
        assertTrue(entries[2].hasKey("pingMs") && entries[2].isNull("pingMs"))
    }

    @Test
    fun blankHostRejectsAndEmptyListResolvesEmpty() {
        val rejected = measure("a" to "localhost", "b" to "  ")
        assertEquals("PING_MEASURE_ERROR", rejected.code)
        assertEquals(0, (measure().value as ReadableArray).size())
    }
}
