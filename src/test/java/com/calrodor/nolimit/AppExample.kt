/*
 * Runs the app once from end to end under Robolectric and prints what happens instead of asserting
 * anything. It builds MainActivity, takes both native modules from its React context and measures
 * latency to targets given as system properties. It then connects and disconnects the VPN with a
 * configuration given the same way. Between module calls it does Android's part: it grants the
 * permission, starts the requested service and moves the main looper's clock forward.
 */
package com.calrodor.nolimit

import android.app.Activity
import android.os.Looper
import com.calrodor.nolimit.ping.PingProbeModule
import com.calrodor.nolimit.vpn.TunnelVpnModule
import com.calrodor.nolimit.vpn.TunnelVpnService
import com.facebook.react.bridge.Arguments
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tun2socks.Tun2Socks

/**
 * Starts the app as Android does and calls its modules as the JavaScript side would:
 * mvn test -Dtest=AppExample -Dtargets=id=host,... -Dhost=... -Dport=... [-Dusername= -Dpassword= -DdisplayName=]
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val context = activity.reactActivityDelegate.currentReactContext!!
        val ping = context.getNativeModule("PingProbe") as PingProbeModule
        val vpn = context.getNativeModule("TunnelVpn") as TunnelVpnModule
        val app = activity.application
        val looper = shadowOf(Looper.getMainLooper())

        val targets = Arguments.createArray()
        for (target in System.getProperty("targets", "").split(',').filter { it.isNotBlank() }) {
            val (id, host) = target.split('=', limit = 2)
            targets.pushMap(Arguments.createMap().apply { putString("id", id); putString("host", host) })
        }
        // await fails the run if the promise is still unsettled after ten seconds.
        println("PingProbe.measureLatencies: " + TestPromise().also { ping.measureLatencies(targets, it) }.await())

        val config = Arguments.createMap()
        // A property that is not set is left out of the map, not put in as null.
        for (key in listOf("host", "username", "password", "displayName")) {
            System.getProperty(key)?.let { config.putString(key, it) }
        }
        System.getProperty("port")?.let { config.putInt("port", it.toInt()) }
        // Not awaited, because it can settle only after the permission and service steps below; it
        // is printed as it stands at that point.
        val connected = TestPromise().also { vpn.connect(config, it) }
        // Android's part: the user answers the VPN permission request with OK, and the system
        // starts the service that the module asked for.
        shadowOf(activity).nextStartedActivityForResult?.let { shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null) }
        val service = shadowOf(app).nextStartedService?.let { Robolectric.buildService(TunnelVpnService::class.java, it).create().startCommand(0, 1) }
        looper.idleFor(Duration.ofSeconds(6))
        println("TunnelVpn.connect: $connected; engine: ${Tun2Socks.config}")
        println("notification: " + service?.let { shadowOf(it.get()).lastForegroundNotification?.extras?.getString("android.title") })
        println("TunnelVpn.getStatus: " + TestPromise().also(vpn::getStatus))

        val disconnected = TestPromise().also(vpn::disconnect)
        // The DISCONNECT intent goes to the same service instance as start ID 2, so it closes the
        // tunnel that CONNECT opened.
        shadowOf(app).nextStartedService?.let { service?.get()?.onStartCommand(it, 0, 2) }
        looper.idleFor(Duration.ofSeconds(8))
        println("TunnelVpn.disconnect: $disconnected; engine: ${Tun2Socks.config}")
        println("TunnelVpn.getStatus: " + TestPromise().also(vpn::getStatus))
    }
}
