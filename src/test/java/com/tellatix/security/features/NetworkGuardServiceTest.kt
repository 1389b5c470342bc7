/*
 * Drives NetworkGuardService through Robolectric's service controller, with VpnService.Builder
 * shadowed so that it records each route and establish attempt and never returns a tunnel. The
 * single test starts the service and checks its foreground notification against the
 * NotificationManager shadow. It then starts the service again to see that the tunnel is attempted
 * anew, and finally sends ACTION_STOP to check that the service left the foreground, stopped
 * itself and removed the notification. The shadow's call list lives in a companion object, so
 * every builder instance writes to the same list and it grows across starts.
 */
package com.tellatix.security.features

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** Issue 7, job 4: the VPN service goes to the foreground when started and leaves it on ACTION_STOP. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NetworkGuardServiceTest.ShadowVpnBuilder::class])
class NetworkGuardServiceTest {
    /**
     * The JVM lacks the libcore address parser VpnService.Builder uses, and there is no VPN stack:
     * the builder takes the settings and establish() answers as without VPN consent (null).
     */
    @Implements(VpnService.Builder::class)
    class ShadowVpnBuilder {
        /**
         * Robolectric injects the real builder here; returning it keeps the builder's chained
         * calls working while the platform's address handling is skipped.
         */
        @RealObject lateinit var real: VpnService.Builder
        @Implementation fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real
        @Implementation fun addDnsServer(address: String): VpnService.Builder = real
        /**
         * Each route is logged as "route address/prefix" so the test can compare the exact order
         * of calls.
         */
        @Implementation fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real.also { calls += "route $address/$prefixLength" }
        @Implementation fun establish(): ParcelFileDescriptor? = null.also { calls += "establish" }

        companion object { val calls = mutableListOf<String>() }
    }

    @Test
    fun startGoesForegroundAndStopRemovesTheNotification() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // startCommand(0, 1) passes flags 0 and start id 1, and the intent carries the VPN service
        // interface action.
        val controller = Robolectric.buildService(NetworkGuardService::class.java, Intent(VpnService.SERVICE_INTERFACE))
            .create().startCommand(0, 1)
        val service = shadowOf(controller.get())

        assertFalse(service.isForegroundStopped)
        val shown = service.lastForegroundNotification
        assertEquals("TELLATIX Network Guard Active", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("tellatix_network_guard", shown.channelId)
        // The notification must also be posted under the foreground id, not only attached to the
        // service.
        assertEquals(shown, notifications.getNotification(service.lastForegroundNotificationId))
        // Without consent no tunnel is up, so the next start tries again; only the tunnel's own
        // address is routed into it.
        controller.startCommand(0, 2)
        // There is one route and establish pair per start, and a /32 prefix routes just the single
        // tunnel address.
        assertEquals(listOf("route 10.0.0.2/32", "establish", "route 10.0.0.2/32", "establish"), ShadowVpnBuilder.calls)

        // A later start id carries the stop action, and it reaches the same service instance that
        // was started above.
        controller.withIntent(Intent(NetworkGuardService.ACTION_STOP)).startCommand(0, 3)
        assertTrue(service.isForegroundStopped)
        assertTrue(service.isStoppedBySelf)
        assertEquals(0, notifications.size())
    }
}
