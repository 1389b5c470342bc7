/*
 * Exercises DatabaseUpdateManager against the server that StandIn starts, along with the metadata
 * and CVE DAOs it relies on. Each test takes the singleton database and waits for its first seed.
 * tearDown then drops the singleton, so the next test builds and seeds a fresh one. Counts of
 * CVEs, hashes and rules taken before and after a sync show exactly what a run added or, for
 * failures, that nothing changed. Failure cases swap in a TestSupport.serving server or a closed
 * port.
 */
package com.tellatix.security.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.tellatix.security.StandIn
import com.tellatix.security.TestSupport
import com.tellatix.security.data.entities.DatabaseMetadataEntity
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The CVE center's sync (DatabaseUpdateManager) against the stand-in, and the DAOs it rests on. */
@RunWith(RobolectricTestRunner::class)
class DatabaseUpdateManagerTest {
    /**
     * Property initialisers run in order, so StandIn is up before the database is opened and
     * before any manager is built.
     */
    private val base = StandIn.up()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Waiting here means every test starts after the seed has finished, so the counts it takes
     * first are stable.
     */
    private val db = TellatixDatabase.getInstance(context).also { TestSupport.awaitSeed(it) }

    @After
    fun tearDown() = TestSupport.resetDatabase()

    private fun counts() = runBlocking {
        // The order is CVEs, hashes, rules, and the tests below compare whole lists in that order.
        listOf(db.cveDao().getAllCves().size, db.threatHashDao().count(), db.yaraRuleDao().count())
    }

    @Test
    fun syncStoresTheCatalogThenFindsItCurrent() = runBlocking {
        val (cves, hashes, rules) = counts()
        // checkForUpdates returns a Result of Boolean; here it is true after storing the remote
        // catalog, which adds two CVEs, three hashes and two rules to the seed.
        assertTrue(DatabaseUpdateManager(context, db).checkForUpdates().getOrThrow())

        assertEquals(listOf(cves + 2, hashes + 3, rules + 2), counts())
        val cve = db.cveDao().search("CVE-2025-27363").single()
        assertEquals("2025-05-01", cve.publishDate)
        assertEquals("Update to Android May 2025 security patch level.", cve.mitigation)
        assertNotNull(db.threatHashDao().findBySha256("3e2bfc40a4e5543c5c97a675a411d5d870700bdd691151f7f0d4b39ff57c9acb"))
        val rule = db.yaraRuleDao().getAllActiveRules().single { it.ruleId == "ANDR_MAL_007_DEVICE_ADMIN" }
        assertEquals("DevicePolicyManager,lockNow,resetPassword", rule.stringsCsv)
        // The stored version now equals the manifest's, which is what the second call compares
        // against before deciding to fetch nothing.
        assertEquals(2026121501L, db.databaseMetadataDao().getMetadata()!!.databaseVersion)

        // The local version now equals the manifest's and CVEs are stored: nothing is fetched or added.
        assertFalse(DatabaseUpdateManager(context, db).checkForUpdates().getOrThrow())
        assertEquals(listOf(cves + 2, hashes + 3, rules + 2), counts())
    }

    @Test
    fun aCurrentVersionWithAnEmptyCveTableStillSyncs() = runBlocking {
        // Built directly rather than through getInstance; the later assertion, which expects
        // exactly the two synced CVEs, shows that its CVE table starts empty.
        val empty = Room.inMemoryDatabaseBuilder(context, TellatixDatabase::class.java).build()
        try {
            // The metadata is already at the manifest's version, so only the empty CVE table can
            // make the manager sync.
            empty.databaseMetadataDao().setMetadata(
                DatabaseMetadataEntity(databaseVersion = 2026121501L, releaseId = "r", lastUpdated = 0, checksumSha256 = "")
            )
            assertTrue(DatabaseUpdateManager(context, empty).checkForUpdates().getOrThrow())
            assertEquals(listOf("CVE-2025-27363", "CVE-2024-53104"), empty.cveDao().getAllCves().map { it.cveId })
        } finally {
            empty.close()
        }
    }

    @Test
    fun aForgedSignatureOrAlteredCatalogIsRejected() = runBlocking {
        // Takes the genuine manifest and payload from the running server, so each tampered case
        // below changes exactly one thing.
        val manifest = JSONObject(URL("$base/api/v1/database/manifest").readText())
        val payload = URL("$base/api/v1/database/update").readText()
        val before = counts()
        // Re-signs the manifest's own sha256 field with a different key, so the digest is right
        // but the signature is not.
        val forged = JSONObject(manifest.toString()).put("digital_signature", ThreatUpdateManager.computeHmacSha256(manifest.getString("sha256"), "another-key"))
        // First a forged signature with the real payload, then the real manifest with an edited
        // payload whose digest no longer matches; this manager reports both with the same message.
        for ((m, p) in listOf(forged.toString() to payload, manifest.toString() to payload.replace("StandInA", "StandInZ"))) {
            TestSupport.serving(m, p) { url ->
                assertEquals("Invalid threat update digital signature.", DatabaseUpdateManager(context, db, url).checkForUpdates().exceptionOrNull()!!.message)
            }
        }
        // Neither rejected update wrote anything.
        assertEquals(before, counts())
    }

    @Test
    fun anUpgradeWithoutAMigrationSeedsTheCatalogAgain() {
        // Closes and forgets the shared instance, so getInstance has to open the file again.
        db.close()
        TestSupport.resetDatabase()
        // An older install's file: schema version 14, which has no migration to 15.
        val file = context.getDatabasePath("tellatix_security.db")
        SQLiteDatabase.deleteDatabase(file)
        // An empty file stamped with version 14; getInstance must then handle an upgrade that has
        // no migration path.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { it.version = 14 }
        val upgraded = TellatixDatabase.getInstance(context)
        TestSupport.awaitSeed(upgraded)
        // Seven is the seeded CVE count that the other tests start from, so the file was rebuilt
        // and seeded again rather than kept empty.
        assertEquals(7, runBlocking { upgraded.cveDao().getAllCves().size })
    }

    @Test
    fun anUnreachableServerLeavesTheDatabaseAsItWas() = runBlocking {
        // Binding port 0 and closing straight away yields a port that nothing is listening on, so
        // the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val before = counts()
        val meta = db.databaseMetadataDao().getMetadata()
        // saved is non-null because StandIn set it when this class was built; restoring it in
        // finally keeps later tests off the closed port.
        val saved = System.getProperty("threat.update.url")
        System.setProperty("threat.update.url", "http://127.0.0.1:$closedPort")
        val result = try {
            DatabaseUpdateManager(context, db).checkForUpdates()
        } finally {
            System.setProperty("threat.update.url", saved)
        }
        assertTrue(result.isFailure)
        assertEquals(before, counts())
        // Compares the whole metadata row, so even a changed lastUpdated would fail the test.
        assertEquals(meta, db.databaseMetadataDao().getMetadata())
    }

    @Test
    fun metadataIsTheSingleRowWithIdZero() = runBlocking {
        val dao = db.databaseMetadataDao()
        val seeded = dao.getMetadata()!!
        // The seeded version is below the manifest's, which is why the first sync in the other
        // tests fetches.
        assertEquals(2026092701L, seeded.databaseVersion)
        // Written without an id, this replaces the seeded row, as the next assertion shows.
        dao.setMetadata(DatabaseMetadataEntity(databaseVersion = 5, releaseId = "x", lastUpdated = 1, checksumSha256 = "c"))
        assertEquals(5L, dao.getMetadata()!!.databaseVersion)
        // A row under any other id is not the metadata.
        dao.setMetadata(seeded.copy(id = 1, databaseVersion = 9))
        assertEquals(5L, dao.getMetadata()!!.databaseVersion)
    }

    @Test
    fun cveSearchMatchesPartsOnlyThroughWildcards() = runBlocking {
        val dao = db.cveDao()
        // search matches a pattern, so callers add the % wildcards themselves: "%4863%" finds the
        // ID by its middle, while "4863" alone finds nothing.
        assertEquals(listOf("CVE-2023-4863"), dao.search("%4863%").map { it.cveId })
        assertTrue(dao.search("4863").isEmpty())
        // The description is searched too, ignoring ASCII case.
        assertEquals(listOf("CVE-2023-4863"), dao.search("%webp image%").map { it.cveId })
        // Without wildcards, a full ID still matches exactly.
        assertEquals(listOf("CVE-2024-0044"), dao.search("CVE-2024-0044").map { it.cveId })
    }
}
