/*
 * Checks QuarantineManager round trips against the application's own database and the
 * quarantine_vault folder under filesDir. Each test quarantines a freshly written file through a
 * helper, then restores it or deletes it permanently. It then checks the original path, the
 * database record and the vault contents; the failure test also compares the messages carried by
 * failed Results. The database is reset after each test so records never carry over.
 */
package com.tellatix.security.features

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.tellatix.security.TellatixApplication
import com.tellatix.security.TestSupport
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuarantineManagerTest {
    private val app = ApplicationProvider.getApplicationContext<TellatixApplication>()
    private val db = app.database
    private val manager = QuarantineManager(app, db)
    /**
     * The tests expect this folder to be empty whenever no file is held, so a leftover copy shows
     * up as a failure.
     */
    private val vault = File(app.filesDir, "quarantine_vault")

    @After
    fun tearDown() = TestSupport.resetDatabase()

    /**
     * Parent folders are created and a known payload is written first because quarantining needs
     * an existing file; getOrThrow turns a failed Result into a test failure and returns the
     * record.
     */
    private fun quarantine(file: File) = runBlocking {
        file.parentFile!!.mkdirs()
        file.writeText("payload")
        manager.quarantineFile(file, "ab12", "Test Trojan", "SCAN").getOrThrow()
    }

    @Test
    fun restorePutsTheFileBackAndDeleteRemovesIt() = runBlocking {
        val file = File(app.cacheDir, "downloads/evil.apk")
        val record = quarantine(file)
        assertFalse(file.exists())
        // Restore returns the file at its original path, and comparing against a new File checks
        // the path alone.
        assertEquals(File(app.cacheDir, "downloads/evil.apk").path, manager.restoreQuarantinedFile(record.id).getOrThrow().path)
        assertEquals("payload", file.readText())
        assertNull(db.quarantineDao().findById(record.id))
        assertEquals(emptyList<String>(), vault.list()!!.toList())

        val again = quarantine(file)
        // The Result holds true, and both the vault copy and the record are gone while the
        // original stays removed.
        assertTrue(manager.permanentlyDelete(again.id).getOrThrow())
        assertFalse(file.exists())
        assertNull(db.quarantineDao().findById(again.id))
        assertEquals(emptyList<String>(), vault.list()!!.toList())
    }

    @Test
    fun unknownIdsAndLostVaultFilesFailWithTheirMessage() = runBlocking {
        assertEquals("Quarantine record not found", manager.restoreQuarantinedFile("nope").exceptionOrNull()!!.message)
        assertEquals("Record not found", manager.permanentlyDelete("nope").exceptionOrNull()!!.message)
        // A missing source yields a failed Result rather than an exception, and the empty hash and
        // name do not change that.
        assertTrue(manager.quarantineFile(File(app.cacheDir, "absent"), "", "", "SCAN").isFailure)
        val record = quarantine(File(app.cacheDir, "gone.apk"))
        // Removing the vault copy directly leaves a record whose stored file no longer exists.
        File(vault, record.quarantinedFileName).delete()
        assertEquals("Vault file is missing from quarantine storage", manager.restoreQuarantinedFile(record.id).exceptionOrNull()!!.message)
        // A file that can be read but not deleted stays where it is: no vault copy, no record.
        assertEquals("Could not delete original file: /proc/self/status",
            manager.quarantineFile(File("/proc/self/status"), "", "", "SCAN").exceptionOrNull()!!.message)
        // Only the earlier record survives, and its vault file was deleted above, so the vault
        // holds nothing.
        assertEquals(listOf(record.id), db.quarantineDao().getAllQuarantined().map { it.id })
        assertEquals(emptyList<String>(), vault.list()!!.toList())
    }
}
