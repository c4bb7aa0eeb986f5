/*
 * Measures round-trip latency to a list of hosts for JavaScript by running the device's ping
 * command once per host and reading the reported time. measureLatencies validates every target,
 * then hands each host to a small thread pool, where measureLatency runs the process and
 * parsePingMs extracts the milliseconds. Each worker writes only its own slot of a shared results
 * array and counts down a latch, and the reply is built after the latch wait, so it follows input
 * order. A host that fails, times out or prints no time gets pingMs null rather than failing the
 * batch.
 */
package com.calrodor.nolimit.ping

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

class PingProbeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "PingProbe"

    @ReactMethod
    fun measureLatencies(targets: ReadableArray, promise: Promise) {
        // Runs on its own thread so the process waits never block the bridge thread that invoked
        // the method.
        Thread {
            try {
                val count = targets.size()
                val results = arrayOfNulls<Int>(count)
                val ids = ArrayList<String>(count)

                // All targets are validated before any ping starts, so one bad entry rejects the
                // whole call with PING_MEASURE_ERROR and no process is launched.
                for (index in 0 until count) {
                    val target = targets.getMap(index)
                        ?: throw IllegalArgumentException("Target at index $index must be an object")
                    val id = target.getString("id")?.trim().orEmpty()
                    val host = target.getString("host")?.trim().orEmpty()
                    if (id.isBlank() || host.isBlank()) {
                        throw IllegalArgumentException("Target at index $index must include id and host")
                    }
                    ids.add(id)
                }

                // Pool size is capped at 4 and kept at least 1, so an empty list still builds a
                // valid pool; its latch of 0 lets await return at once and an empty array
                // resolves.
                val executor = Executors.newFixedThreadPool(min(MAX_CONCURRENCY, max(1, count)))
                val doneSignal = CountDownLatch(count)

                try {
                    for (index in 0 until count) {
                        // The non-null assertions rely on the validation loop above having already
                        // checked this map and host.
                        val host = targets.getMap(index)!!.getString("host")!!.trim()
                        executor.execute {
                            try {
                                results[index] = measureLatency(host)
                            } finally {
                                doneSignal.countDown()
                            }
                        }
                    }
                    // The wait is bounded for the whole batch; if every host uses the full 2.5 s,
                    // four workers finish about two waves in 5 s, and later slots are left null.
                    doneSignal.await(TOTAL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                } finally {
                    // Interrupts workers still waiting after the deadline, which makes
                    // measureLatency return null for them.
                    executor.shutdownNow()
                }

                val response = Arguments.createArray()
                for (index in 0 until count) {
                    val entry = Arguments.createMap()
                    entry.putString("id", ids[index])
                    val pingMs = results[index]
                    if (pingMs == null) {
                        entry.putNull("pingMs")
                    } else {
                        entry.putInt("pingMs", pingMs)
                    }
                    response.pushMap(entry)
                }
                promise.resolve(response)
            } catch (e: Throwable) {
                promise.reject("PING_MEASURE_ERROR", e.message, e)
            }
        }.start()
    }

    private fun measureLatency(host: String): Int? {
        // Sends one echo request (-c 1) with a 2 s reply wait (-W 2); stderr is merged, so error
        // text is read together with normal output.
        val process = ProcessBuilder(PING_EXECUTABLE, "-c", "1", "-W", TIMEOUT_SECONDS.toString(), host)
            .redirectErrorStream(true)
            .start()

        try {
            // The 2.5 s limit leaves 0.5 s beyond ping's own 2 s wait. It runs before the output is
            // read, since a read to EOF would block for as long as the process runs; one echo
            // request prints far less than the pipe holds.
            val finished = process.waitFor(COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            if (!finished) {
                process.destroyForcibly()
                return null
            }

            val output = BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                reader.readLines().joinToString(separator = "\n")
            }

            return parsePingMs(output)
        } catch (e: InterruptedException) {
            // shutdownNow interrupted the wait after the overall deadline; the slot stays null.
            return null
        } finally {
            // Runs on every path, including after a successful read, so no child process outlives
            // this call.
            process.destroy()
        }
    }

    /**
     * Examples: "time=23.8 ms" gives 23, "time=0.45 ms" truncates to 0 and is raised to 1, and
     * "time<1 ms" gives 1. Output without a matching time, or a value that does not parse as a
     * number, gives null.
     */
    private fun parsePingMs(output: String): Int? {
        val match = TIME_REGEX.find(output) ?: return null
        val value = match.groupValues.getOrNull(1)?.toDoubleOrNull() ?: return null
        return max(1, value.toInt())
    }

    companion object {
        private const val PING_EXECUTABLE = "/system/bin/ping"
        private const val TIMEOUT_SECONDS = 2
        private const val COMMAND_TIMEOUT_MS = 2_500L
        private const val TOTAL_TIMEOUT_MS = 5_000L
        private const val MAX_CONCURRENCY = 4
        private val TIME_REGEX = Regex("time[=<]\\s*([\\d.]+)\\s*ms", RegexOption.IGNORE_CASE)
    }
}
