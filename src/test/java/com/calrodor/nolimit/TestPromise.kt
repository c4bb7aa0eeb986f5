/*
 * Implements Promise for tests. A resolve or either reject stores the error code, which is null
 * for a resolve, along with the value or message. It then opens a one-shot latch that await blocks
 * on.
 */
package com.calrodor.nolimit

import com.facebook.react.bridge.Promise
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue

/** A promise as JavaScript holds it: records what the module settles it with. */
class TestPromise : Promise {
    private val settled = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null

    override fun resolve(value: Any?) = settle(null, value)
    override fun reject(code: String, message: String?) = settle(code, message)
    override fun reject(code: String, message: String?, throwable: Throwable?) = settle(code, message)

    private fun settle(code: String?, value: Any?) {
        this.code = code
        this.value = value
        settled.countDown()
    }

    /**
     * Fails the test if nothing settles within ten seconds; returns this so calls can chain.
     */
    fun await() = apply { assertTrue(settled.await(10, TimeUnit.SECONDS)) }

    override fun toString() = if (code == null) "resolved $value" else "rejected $code: $value"
}
