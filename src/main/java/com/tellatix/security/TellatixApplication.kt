/*
 * Gives other components the shared database and binding manager through the application instance,
 * and on every process start submits the daily scan request again under one unique name.
 */
package com.tellatix.security

import android.app.Application
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.tellatix.security.core.DeviceBindingManager
import com.tellatix.security.data.TellatixDatabase
import com.tellatix.security.features.ScheduledScanWorker
import java.util.concurrent.TimeUnit

/**
 * Holds the app-wide database and device binding, and schedules the periodic quick scan.
 * Provides WorkManager's configuration itself, so WorkManager initialises on first use. The first
 * scheduled scan runs a day after the first start, then daily.
 */
class TellatixApplication : Application(), Configuration.Provider {

    /**
     * Both are built on first access, not in onCreate, so a start that never touches them opens no
     * database.
     */
    val database: TellatixDatabase by lazy { TellatixDatabase.getInstance(this) }
    val deviceBindingManager: DeviceBindingManager by lazy { DeviceBindingManager(this) }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // KEEP leaves an already scheduled request of that name untouched, so a restart does not
        // push the next run another day out.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            SCHEDULED_SCAN_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<ScheduledScanWorker>(24, TimeUnit.HOURS)
                .setInitialDelay(24, TimeUnit.HOURS)
                .build()
        )
    }

    companion object {
        const val SCHEDULED_SCAN_WORK = "scheduled_quick_scan"
    }
}
