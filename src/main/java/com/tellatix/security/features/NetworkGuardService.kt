/*
 * Runs a VPN service that, on any start command other than the stop action, moves itself to the
 * foreground with a notification and then establishes a tunnel that sets two DNS servers and a
 * host route for the tunnel's own address. The stop action, or the service being destroyed, closes
 * the tunnel, removes the notification and stops the service. isRunning stops repeated start
 * commands from building a second interface.
 */
package com.tellatix.security.features

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.tellatix.security.ui.MainActivity

class NetworkGuardService : VpnService() {

    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Set from whether establish() returned a descriptor, and cleared on stop.
     */
    private var isRunning = false

    companion object {
        private const val TAG = "NetworkGuardService"
        const val ACTION_STOP = "com.tellatix.security.action.STOP_VPN"
    }

    /**
     * A null intent, as in a sticky restart, has no action and so takes the start path.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopVpn()
            return START_NOT_STICKY
        }

        // This runs on every non-stop start, even when the tunnel is already up, so a repeated
        // start just reposts notification 1001.
        startForegroundNotification()
        startVpn()
        return START_STICKY
    }

    private fun startVpn() {
        if (isRunning) return
        try {
            val builder = Builder()
                .setSession("TELLATIX Network Guard")
                .addAddress("10.0.0.2", 32)
                // Cloudflare malware blocking DNS
                .addDnsServer("1.1.1.2")
                // Quad9 secure DNS
                .addDnsServer("9.9.9.9")
                .addRoute("10.0.0.2", 32) // Route only the tunnel's own address; nothing reads the tunnel

            // establish() returns null when the app lacks VPN consent; isRunning then stays false,
            // so the next start command retries.
            vpnInterface = builder.establish()
            isRunning = vpnInterface != null
            if (isRunning) Log.i(TAG, "Network Guard VPN loopback DNS filter active.")
        } catch (e: Exception) {
            // An exception leaves isRunning false, so the service stays in the foreground without
            // a tunnel until a later start command succeeds.
            Log.e(TAG, "Failed to initialize Network Guard VpnService", e)
        }
    }

    private fun stopVpn() {
        isRunning = false
        // The safe call allows a stop before any tunnel exists, for example an ACTION_STOP sent to
        // a fresh instance.
        vpnInterface?.close()
        vpnInterface = null
        // STOP_FOREGROUND_REMOVE also removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        // stopSelf leads to onDestroy, which calls stopVpn a second time; by then vpnInterface is
        // null, so close is skipped.
        stopSelf()
        Log.i(TAG, "Network Guard stopped.")
    }

    private fun startForegroundNotification() {
        val channelId = "tellatix_network_guard"
        val notificationManager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            channelId,
            "Network Guard Protection",
            NotificationManager.IMPORTANCE_LOW
        )
        notificationManager?.createNotificationChannel(channel)

        val notificationIntent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE
        )

        val notification = Notification.Builder(this, channelId)
            .setContentTitle("TELLATIX Network Guard Active")
            .setContentText("Protecting against phishing and malicious domains")
            .setContentIntent(pendingIntent)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .build()

        startForeground(1001, notification)
    }

    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }
}
