/*
 * Lets JavaScript start, stop and query the tunnel VPN service and waits until the service state
 * actually changes. connect turns the JS options into a Bundle and, when the system still needs
 * user consent for a VPN, launches the consent screen and parks the promise and config in two
 * fields until onActivityResult picks them up. Once consent exists, the service is started with
 * the CONNECT action and a main-thread poll of TunnelVpnService.isRunning() settles the promise.
 * disconnect sends the DISCONNECT action and polls for the stopped state the same way.
 */
package com.calrodor.nolimit.vpn

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class TunnelVpnModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "TunnelVpn"

    /**
     * Holds at most one outstanding consent request; it is cleared by the result listener or when
     * launching the consent screen fails.
     */
    private var pendingConnectPromise: Promise? = null
    private var pendingConnectConfig: Bundle? = null

    private val activityEventListener: ActivityEventListener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode != VPN_PREPARE_REQUEST_CODE) {
                return
            }

            // Both fields are copied and cleared before anything else, so a later connect is
            // accepted even if starting the service below fails.
            val promise = pendingConnectPromise
            val config = pendingConnectConfig
            pendingConnectPromise = null
            pendingConnectConfig = null

            // A result carrying this request code with nothing pending is ignored.
            if (promise == null || config == null) {
                return
            }

            // Denial requires both a non-OK result and consent still missing, so a non-OK result
            // while consent is already in place still goes on to connect.
            if (resultCode != Activity.RESULT_OK && VpnService.prepare(reactContext) != null) {
                promise.reject("VPN_PERMISSION_DENIED", "VPN permission was not granted.")
                return
            }

            try {
                startVpnService(config)
            } catch (error: Throwable) {
                promise.reject("VPN_CONNECT_ERROR", error.message, error)
                return
            }
            waitForRunningState(expected = true, timeoutMs = CONNECT_TIMEOUT_MS, promise = promise)
        }
    }

    /**
     * Registered when the module is built, so the consent result can reach the listener above.
     */
    init {
        reactContext.addActivityEventListener(activityEventListener)
    }

    @ReactMethod
    fun connect(config: ReadableMap, promise: Promise) {
        val tunnelConfig = mapToConfig(config)
        val activity = reactContext.currentActivity

        // prepare returns null when consent is already granted; the application context is used
        // only when no activity is available.
        val prepareIntent = VpnService.prepare(activity ?: reactContext)
        if (prepareIntent != null) {
            if (activity == null) {
                promise.reject("VPN_ACTIVITY_UNAVAILABLE", "Cannot request VPN permission because app activity is unavailable.")
                return
            }

            // A second connect while the consent screen is open is rejected and the first request
            // stays pending.
            if (pendingConnectPromise != null) {
                promise.reject("VPN_PERMISSION_IN_PROGRESS", "VPN permission request is already in progress.")
                return
            }

            // Stored before launching because the outcome arrives later through onActivityResult,
            // which settles this promise.
            pendingConnectPromise = promise
            pendingConnectConfig = tunnelConfig
            try {
                activity.startActivityForResult(prepareIntent, VPN_PREPARE_REQUEST_CODE)
            } catch (error: Throwable) {
                pendingConnectPromise = null
                pendingConnectConfig = null
                promise.reject("VPN_PERMISSION_REQUEST_ERROR", error.message, error)
            }
            return
        }

        try {
            // Host and port are validated only here, so an invalid config is rejected with
            // VPN_CONNECT_ERROR, after any consent prompt has already been shown.
            startVpnService(tunnelConfig)
        } catch (error: Throwable) {
            promise.reject("VPN_CONNECT_ERROR", error.message, error)
            return
        }
        waitForRunningState(expected = true, timeoutMs = CONNECT_TIMEOUT_MS, promise = promise)
    }

    @ReactMethod
    fun disconnect(promise: Promise) {
        try {
            val intent = Intent(reactContext, TunnelVpnService::class.java).apply {
                action = "com.calrodor.nolimit.vpn.DISCONNECT"
            }
            // A plain start is used here, unlike the connect path, which uses
            // startForegroundService on Android 8.0 and newer.
            reactContext.startService(intent)
        } catch (error: Throwable) {
            promise.reject("VPN_DISCONNECT_ERROR", error.message, error)
            return
        }
        waitForRunningState(expected = false, timeoutMs = DISCONNECT_TIMEOUT_MS, promise = promise)
    }

    @ReactMethod
    fun getStatus(promise: Promise) {
        promise.resolve(TunnelVpnService.isRunning())
    }

    private fun startVpnService(config: Bundle) {
        val host = config.getString("extra_host").orEmpty()
        val port = config.getInt("extra_port", 0)
        // mapToConfig writes port 0 when the key is missing or null, so a missing port fails this
        // check.
        if (host.isBlank() || port <= 0) {
            throw IllegalArgumentException("Invalid SOCKS5 config")
        }

        val intent = Intent(reactContext, TunnelVpnService::class.java).apply {
            action = "com.calrodor.nolimit.vpn.CONNECT"
            putExtras(config)
        }

        // From Android 8.0 a foreground-service start is used for connecting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            reactContext.startForegroundService(intent)
        } else {
            reactContext.startService(intent)
        }
    }

    /**
     * Checks immediately, then every 120 ms on the main looper; a 5 000 ms deadline gives about 42
     * checks before rejecting. Both directions resolve with true once the state matches.
     */
    private fun waitForRunningState(expected: Boolean, timeoutMs: Long, promise: Promise) {
        val deadline = SystemClock.uptimeMillis() + timeoutMs
        val handler = Handler(Looper.getMainLooper())

        val poll = object : Runnable {
            override fun run() {
                if (TunnelVpnService.isRunning() == expected) {
                    promise.resolve(true)
                    return
                }

                if (SystemClock.uptimeMillis() >= deadline) {
                    val code = if (expected) "VPN_START_TIMEOUT" else "VPN_STOP_TIMEOUT"
                    val message = if (expected) {
                        "Timed out waiting for VPN to start."
                    } else {
                        "Timed out waiting for VPN to stop."
                    }
                    promise.reject(code, message)
                    return
                }

                handler.postDelayed(this, STATUS_POLL_INTERVAL_MS)
            }
        }

        handler.post(poll)
    }

    /**
     * Absent or null keys become null strings and port 0; the extra_ keys are copied into the
     * service intent by putExtras in startVpnService.
     */
    private fun mapToConfig(config: ReadableMap): Bundle {
        val host = if (config.hasKey("host") && !config.isNull("host")) config.getString("host") else null
        val port = if (config.hasKey("port") && !config.isNull("port")) config.getInt("port") else 0
        val username = if (config.hasKey("username") && !config.isNull("username")) config.getString("username") else null
        val password = if (config.hasKey("password") && !config.isNull("password")) config.getString("password") else null
        val displayName = if (config.hasKey("displayName") && !config.isNull("displayName")) config.getString("displayName") else null

        return Bundle().apply {
            putString("extra_host", host)
            putInt("extra_port", port)
            putString("extra_username", username)
            putString("extra_password", password)
            putString("extra_display_name", displayName)
        }
    }

    companion object {
        /**
         * Identifies the consent request in onActivityResult so results from other requests are
         * ignored.
         */
        private const val VPN_PREPARE_REQUEST_CODE = 7631
        private const val CONNECT_TIMEOUT_MS = 5_000L
        private const val DISCONNECT_TIMEOUT_MS = 7_000L
        private const val STATUS_POLL_INTERVAL_MS = 120L
    }
}
