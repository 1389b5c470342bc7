/*
 * Runs a quick scan as a WorkManager background job. It gets the database instance, builds a
 * ScanEngine over it, and drains the scan's progress flow, logging each update. The job reports
 * success once the flow finishes, and any exception asks WorkManager to retry it later.
 */
package com.tellatix.security.features

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.tellatix.security.data.TellatixDatabase
import com.tellatix.security.engine.ScanEngine
import com.tellatix.security.engine.ScanType

class ScheduledScanWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    companion object {
        private const val TAG = "ScheduledScanWorker"
    }

    override suspend fun doWork(): Result {
        Log.i(TAG, "Starting periodic scheduled antivirus scan...")
        return try {
            val db = TellatixDatabase.getInstance(applicationContext)
            val scanEngine = ScanEngine(applicationContext, db)
            
            // Run default quick scan
            scanEngine.performScan(ScanType.QUICK_SCAN).collect { progress ->
                Log.d(TAG, "Scan progress: ${progress.percentage}% - Processing ${progress.currentStep}")
            }
            
            Log.i(TAG, "Periodic scan completed successfully.")
            // Reached only after collect returns, meaning the progress flow completed without
            // throwing.
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Scheduled scan encountered an error", e)
            // Returning retry rather than failure lets WorkManager run the scan again under its
            // backoff policy instead of dropping this run.
            Result.retry()
        }
    }
}
