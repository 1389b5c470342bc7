/*
 * The read path and the save path both go through installationId, which creates the id on
 * whichever call first needs it and stores it. All state sits in one private preferences file, so
 * clearing app data drops the activation and yields a new id.
 */
package com.tellatix.security.core

import android.content.Context
import java.util.UUID

/**
 * Keeps this installation's entitlement in SharedPreferences, bound to an installation id: a random
 * UUID made on first use and kept. Activation is local; no key is generated or checked here.
 */
class DeviceBindingManager(context: Context) {
    /**
     * The application context is kept instead of the given one, so passing an activity does not
     * hold it alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The stored entitlement, or an UNLICENSED FREE one bound to this installation before any activation.
     */
    val cachedEntitlement: LocalEntitlement
        get() {
            // A missing license key alone means not activated: the free default is returned and
            // the other stored fields are not read.
            val licenseKey = prefs.getString(KEY_LICENSE_KEY, null)
                ?: return LocalEntitlement("", "FREE", ClientLicenseStatus.UNLICENSED, installationId(), 0L, OFFLINE_GRACE_DAYS)
            // Each field falls back on its own default; a stored status that is not a constant
            // name makes valueOf throw IllegalArgumentException.
            return LocalEntitlement(
                licenseKey = licenseKey,
                planCode = prefs.getString(KEY_PLAN_CODE, "FREE") ?: "FREE",
                status = ClientLicenseStatus.valueOf(prefs.getString(KEY_STATUS, null) ?: ClientLicenseStatus.UNLICENSED.name),
                boundDeviceId = prefs.getString(KEY_BOUND_DEVICE_ID, null) ?: installationId(),
                lastVerifiedTimestamp = prefs.getLong(KEY_LAST_VERIFIED, 0L),
                offlineGraceDaysRemaining = prefs.getInt(KEY_GRACE_DAYS, OFFLINE_GRACE_DAYS)
            )
        }

    /**
     * Stores an ACTIVE entitlement for key and plan, bound to this installation, verified now.
     */
    fun saveActivatedEntitlement(licenseKey: String, planCode: String) {
        // All fields go through one editor, so they are committed together; apply writes to disk
        // in the background, but later reads of prefs see the new values at once.
        prefs.edit()
            .putString(KEY_LICENSE_KEY, licenseKey)
            .putString(KEY_PLAN_CODE, planCode)
            .putString(KEY_STATUS, ClientLicenseStatus.ACTIVE.name)
            .putString(KEY_BOUND_DEVICE_ID, installationId())
            .putLong(KEY_LAST_VERIFIED, System.currentTimeMillis())
            .putInt(KEY_GRACE_DAYS, OFFLINE_GRACE_DAYS)
            .apply()
    }

    /**
     * Synchronized on the instance so two concurrent first calls cannot each store a different
     * UUID; the second caller sees the first one's id because apply updates the in-memory values
     * immediately.
     */
    @Synchronized
    private fun installationId(): String =
        prefs.getString(KEY_INSTALLATION_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_INSTALLATION_ID, it).apply()
        }

    companion object {
        private const val PREFS_NAME = "tellatix_entitlement"
        private const val KEY_INSTALLATION_ID = "installation_id"
        private const val KEY_LICENSE_KEY = "license_key"
        private const val KEY_PLAN_CODE = "plan_code"
        private const val KEY_STATUS = "status"
        private const val KEY_BOUND_DEVICE_ID = "bound_device_id"
        private const val KEY_LAST_VERIFIED = "last_verified_timestamp"
        private const val KEY_GRACE_DAYS = "offline_grace_days"
        private const val OFFLINE_GRACE_DAYS = 7
    }
}
