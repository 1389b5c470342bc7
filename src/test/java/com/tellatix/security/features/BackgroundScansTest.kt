/*
 * Runs under Robolectric with TellatixApplication as the application, whose start is expected to
 * enqueue the unique scheduled-scan work. The first test checks that work and then runs
 * ScheduledScanWorker directly through TestListenableWorkerBuilder, reading the history row it
 * stores. The second builds an APK from the app's own installed APK plus a dex string and scans it
 * through ScanEngine.scanStandaloneApk. The database is reset after each test, so history and
 * seeded rows do not carry over between tests.
 */
package com.tellatix.security.features

import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.test.core.app.ApplicationProvider
import com.tellatix.security.TellatixApplication
import com.tellatix.security.TestSupport
import com.tellatix.security.engine.ScanEngine
import com.tellatix.security.engine.SecurityVerdict
import com.tellatix.security.engine.ThreatVerdict
import com.tellatix.security.engine.fileSha256
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The scans that run without the screens: the scheduled worker and the standalone APK scan. */
@RunWith(RobolectricTestRunner::class)
class BackgroundScansTest {
    private val app = ApplicationProvider.getApplicationContext<TellatixApplication>()

    @After
    fun tearDown() = TestSupport.resetDatabase()

    @Test
    fun startSchedulesTheWorkerAndItRunsAQuickScanToTheEnd() {
        // single() also asserts that exactly one work request exists under the unique name.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(TellatixApplication.SCHEDULED_SCAN_WORK).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertTrue(ScheduledScanWorker::class.java.name in work.tags)

        // doWork is called directly, so the test does not depend on the scheduler's constraints or
        // timing.
        val result = runBlocking { TestListenableWorkerBuilder<ScheduledScanWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        val history = runBlocking { app.database.scanHistoryDao().getRecentScans() }.single()
        // A quick scan that checked one item and found no threats.
        assertEquals(listOf("QUICK_SCAN", 1, 0), listOf(history.scanType, history.itemsScanned, history.threatsFound))
    }

    @Test
    fun standaloneApkGivesNameHashAndVerdictEvenWhenUnreadable() {
        // The seeded YARA rules must be in the database before the scan, or ANDR_MAL_004 could not
        // match.
        TestSupport.awaitSeed(app.database)
        // this app's own APK, with a dex that meets the seeded rule ANDR_MAL_004
        val apk = File(app.cacheDir, "suspect.apk")
        // Every entry of the app's own APK is copied, so the app name and package can be read from
        // the copied archive.
        ZipFile(app.applicationInfo.sourceDir).use { own ->
            ZipOutputStream(apk.outputStream()).use { out ->
                own.entries().asSequence().forEach { out.putNextEntry(ZipEntry(it.name)); own.getInputStream(it).copyTo(out) }
                out.putNextEntry(ZipEntry("classes.dex"))
                out.write("\u0000dispatchGesture\u0000".toByteArray())
            }
        }
        // The engine uses the application's database, which holds the seeded rules.
        val engine = ScanEngine(app, app.database)
        val item = runBlocking { engine.scanStandaloneApk(apk) }
        // Name and package match the app itself, and the hash is that of the copied file.
        assertEquals(listOf("Tellatix Security", "com.tellatix.security", fileSha256(apk), apk.path), listOf(item.appName, item.packageName, item.sha256, item.filePath))
        assertEquals(SecurityVerdict.HIGH_RISK, item.riskEvaluation.securityVerdict)
        assertEquals("Android_ATS_Click_Simulation", item.riskEvaluation.primaryThreatName)

        // A missing file still gives an item: the name from the file name, a placeholder package,
        // an empty hash and a SAFE verdict.
        val lost = runBlocking { engine.scanStandaloneApk(File(app.cacheDir, "lost.apk")) }
        assertEquals(listOf("lost", "com.unknown.apk", ""), listOf(lost.appName, lost.packageName, lost.sha256))
        assertEquals(ThreatVerdict.SAFE, lost.riskEvaluation.verdict)
    }
}
