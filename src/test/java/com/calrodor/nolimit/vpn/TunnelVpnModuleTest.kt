/*
 * Drives TunnelVpnModule as JavaScript would, while the test plays Android's part. Start intents
 * the module sends are delivered to a TunnelVpnService built here, the permission activity's
 * result is fed back, and the main looper is advanced so the module's pending work runs.
 * setPrepareResult(null) makes VpnService.prepare report the permission as already granted.
 * Without it, the module asks for the permission through an activity started for a result.
 */
package com.calrodor.nolimit.vpn

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.os.Looper
import com.calrodor.nolimit.MainActivity
import com.calrodor.nolimit.NoLimitPackage
import com.calrodor.nolimit.TestPromise
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import tun2socks.Tun2Socks

@RunWith(RobolectricTestRunner::class)
class TunnelVpnModuleTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val app = shadowOf(activity.application)
    private val module = activity.reactActivityDelegate.currentReactContext!!.getNativeModule("TunnelVpn") as TunnelVpnModule

    private fun config(host: String = "127.0.0.1", port: Int = 1080) = Arguments.createMap().apply {
        putString("host", host)
        putInt("port", port)
        putString("username", "user")
        putString("password", "secret")
    }

    /**
     * Returns without waiting, so a test can read a rejection made at once or await the promise
     * later.
     */
    private fun call(action: (TestPromise) -> Unit) = TestPromise().also(action)

    /** Does Android's part: starts the service that the module asked for and lets the module poll it. */
    private fun startRequestedService() = Robolectric.buildService(TunnelVpnService::class.java, app.nextStartedService)
        .create().startCommand(0, 1).also { passTime() }

    private fun passTime() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun connectStatusAndDisconnectWithPermissionGranted() {
        ShadowVpnService.setPrepareResult(null)
        val connected = call { module.connect(config(), it) }
        val service = startRequestedService()
        assertEquals(true, connected.await().value)
        assertEquals(true, call(module::getStatus).value)
        assertEquals("NoLimit", shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        // tunFd is taken from the recorded config itself, since the pipe's descriptor number is
        // not fixed; every other field must equal config().
        assertEquals(Tun2Socks.Config(Tun2Socks.config!!.tunFd, "127.0.0.1", 1080, "user", "secret"), Tun2Socks.config)

        val disconnected = call(module::disconnect)
        // Robolectric only records started services, so the module's DISCONNECT intent is handed
        // to the same instance by hand, as start ID 2.
        service.get().onStartCommand(app.nextStartedService, 0, 2)
        passTime()
        assertEquals(true, disconnected.await().value)
        assertEquals(false, call(module::getStatus).value)
        assertNull(Tun2Socks.config)
    }

    @Test
    fun invalidConfigRejectsAndStartsNothing() {
        ShadowVpnService.setPrepareResult(null)
        assertEquals("VPN_CONNECT_ERROR", call { module.connect(config(host = " "), it) }.code)
        assertEquals("VPN_CONNECT_ERROR", call { module.connect(config(port = 0), it) }.code)
        assertNull(app.nextStartedService)
    }

    @Test
    fun permissionRequestGoesOnWhenGranted() {
        val connected = call { module.connect(config(), it) }
        assertEquals(7631, shadowOf(activity).nextStartedActivityForResult.requestCode)
        // A second connect while the first is waiting on the permission is rejected at once, and
        // the first promise still settles.
        assertEquals("VPN_PERMISSION_IN_PROGRESS", call { module.connect(config(), it) }.code)
        // The result reaches the module through ReactActivity.onActivityResult and the context's
        // activity event listeners.
        shadowOf(activity).receiveResult(Intent(), Activity.RESULT_OK, null)
        val service = startRequestedService()
        assertEquals(true, connected.await().value)
        // Destroying the service runs closeTunnel, which resets the shared Tun2Socks config and
        // running flag for later tests.
        service.destroy()
    }

    @Test
    fun permissionRefusedOrWithoutActivityRejects() {
        val refused = call { module.connect(config(), it) }
        shadowOf(activity).receiveResult(Intent(), Activity.RESULT_CANCELED, null)
        assertEquals("VPN_PERMISSION_DENIED", refused.code)

        // A context built directly never gets onHostResume, so it has no current activity; element
        // 1 is the TunnelVpnModule.
        val noActivity = NoLimitPackage().createNativeModules(ReactApplicationContext(activity.application))[1] as TunnelVpnModule
        assertEquals("VPN_ACTIVITY_UNAVAILABLE", call { noActivity.connect(config(), it) }.code)
        assertNull(app.nextStartedService)
    }
}
