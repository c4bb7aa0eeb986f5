/*
 * Runs the VPN as a foreground service that start intents steer. CONNECT hands Tun2Socks the new
 * tun interface's descriptor, together with the SOCKS5 host, port and credentials from the extras;
 * DISCONNECT or a revocation tears everything down. The companion's running flag, read through
 * isRunning, tells whether a tunnel is up. Every way out goes through closeTunnel, which stops the
 * engine before it closes the descriptor the engine was given.
 */
package com.calrodor.nolimit.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import com.calrodor.nolimit.R
import java.net.InetAddress
import tun2socks.Tun2Socks

/**
 * The app's VPN: CONNECT builds the interface and hands it with the SOCKS5 proxy to the tunnel
 * engine; DISCONNECT, or the system revoking the VPN, tears it all down.
 */
class TunnelVpnService : VpnService() {

    /**
     * Null whenever no tunnel is up; only connect sets it and only closeTunnel clears it.
     */
    private var tunInterface: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> connect(intent)
            ACTION_DISCONNECT -> disconnect()
        }
        return START_NOT_STICKY
    }

    private fun connect(intent: Intent) {
        val name = intent.getStringExtra("extra_display_name") ?: getString(R.string.app_name)
        // NOTIFICATION_ID never changes, so a repeated CONNECT replaces the notification instead
        // of adding another.
        startForeground(NOTIFICATION_ID, buildNotification(name))
        // A CONNECT while a tunnel runs replaces it.
        closeTunnel()

        // This app is left out of the tunnel, so the engine's own connection to the proxy doesn't
        // loop back into it.
        val tun = Builder()
            .setSession(name)
            .addAddress(InetAddress.getByName(TUN_ADDRESS), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDisallowedApplication(packageName)
            .establish()
        // establish gives null when the VPN permission was never granted or has been withdrawn;
        // running then stays false and the service stops.
        if (tun == null) {
            disconnect()
            return
        }
        tunInterface = tun
        Tun2Socks.start(
            tun.fd,
            intent.getStringExtra("extra_host")!!,
            intent.getIntExtra("extra_port", 0),
            intent.getStringExtra("extra_username"),
            intent.getStringExtra("extra_password"),
        )
        // Set only once the engine has started, so isRunning reads false during setup and after a
        // failed establish.
        running = true
    }

    private fun disconnect() {
        closeTunnel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun closeTunnel() {
        running = false
        Tun2Socks.stop()
        tunInterface?.close()
        tunInterface = null
    }

    /**
     * The system calls this when the user withdraws consent or another app's VPN takes over.
     */
    override fun onRevoke() = disconnect()

    override fun onDestroy() {
        closeTunnel()
        super.onDestroy()
    }

    private fun buildNotification(title: String): Notification {
        // API 26 and later need a channel; creating one that already exists with the same ID is
        // allowed, so this can run on every CONNECT.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        return builder.setContentTitle(title).setSmallIcon(R.mipmap.ic_launcher).setOngoing(true).build()
    }

    companion object {
        private const val ACTION_CONNECT = "com.calrodor.nolimit.vpn.CONNECT"
        private const val ACTION_DISCONNECT = "com.calrodor.nolimit.vpn.DISCONNECT"
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1
        private const val TUN_ADDRESS = "10.8.0.2"

        /**
         * Volatile, so a read through isRunning on another thread sees the latest value the
         * service set.
         */
        @Volatile
        private var running = false

        fun isRunning(): Boolean = running
    }
}
