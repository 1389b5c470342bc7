/*
 * Tests ThreatUpdateManager's signed update against the server that StandIn starts, then checks
 * the scanners that read the new rows. A snapshot of four table counts plus the metadata row,
 * taken around each call, shows what an update added or that a rejected or repeated one changed
 * nothing. The signature case re-signs the real manifest with another key, and the digest case
 * edits the payload; each is served through TestSupport.serving. The last test installs a package,
 * updates, and expects both the phishing engine and a quick scan to use the added entries.
 */
package com.tellatix.security.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.tellatix.security.StandIn
import com.tellatix.security.TestSupport
import com.tellatix.security.engine.PhishingDetectionEngine
import com.tellatix.security.engine.PhishingVerdict
import com.tellatix.security.engine.ScanEngine
import com.tellatix.security.engine.ScanType
import com.tellatix.security.engine.installApp
import java.net.URL
import kotlinx.coroutines.flow.last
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

/** Signed threat-intel updates (ThreatUpdateManager) against the stand-in, and the scans they feed. */
@RunWith(RobolectricTestRunner::class)
class ThreatUpdateManagerTest {
    private val base = StandIn.up()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = TellatixDatabase.getInstance(context).also { TestSupport.awaitSeed(it) }

    @After
    fun tearDown() = TestSupport.resetDatabase()

    /**
     * Each manager gets base as its server, and checkForUpdates(url) overrides it per call for the
     * tampered copies.
     */
    private fun manager() = ThreatUpdateManager(context, db, base)

    private fun snapshot() = runBlocking {
        // Includes the whole metadata row, so any write to it, even to lastUpdated alone, makes
        // two snapshots differ.
        listOf(db.threatHashDao().count(), db.threatDomainDao().count(), db.threatUrlDao().count(),
            db.yaraRuleDao().count(), db.databaseMetadataDao().getMetadata())
    }

    @Test
    fun signedUpdateAddsTheCatalogThenReportsCurrent() = runBlocking {
        val status = manager().checkForUpdates().getOrThrow()
        // The order is hashes, domains, URLs, rules.
        assertEquals(listOf(3, 2, 1, 2), listOf(status.hashesAdded, status.domainsAdded, status.urlsAdded, status.rulesAdded))
        // The local version is the seeded one and the remote one is the manifest's, which is why
        // the update runs.
        assertEquals(2026121501L to 2026092701L, status.remoteVersion to status.localVersion)
        val meta = db.databaseMetadataDao().getMetadata()!!
        assertEquals(2026121501L to "TLX-2026.12.15-R1", meta.databaseVersion to meta.releaseId)
        assertNotNull(db.threatUrlDao().findByUrl("https://apk-updates-mirror.net/download/chrome-update.apk"))
        // Added hashes carry the manifest version as their signatureVersion.
        assertEquals(2026121501L, db.threatHashDao().findBySha256("fdf0e2dbdd7fb76d971e6d670f3b5c01e2a687a357bd9039ef4317be979aa42d")!!.signatureVersion)

        val before = snapshot()
        val again = manager().checkForUpdates().getOrThrow()
        assertEquals(0, again.hashesAdded + again.domainsAdded + again.urlsAdded + again.rulesAdded)
        // With equal versions the manager succeeds with a message and adds nothing, rather than
        // failing.
        assertEquals("Database is already at latest version (v2026121501).", again.message)
        assertEquals(before, snapshot())
    }

    @Test
    fun aForgedSignatureOrAlteredPayloadIsRejected() = runBlocking {
        val manifest = JSONObject(URL("$base/api/v1/database/manifest").readText())
        val payload = URL("$base/api/v1/database/update").readText()
        val before = snapshot()
        // Only the signature is replaced; sha256 still matches the payload, so the signature check
        // alone rejects it.
        val forged = JSONObject(manifest.toString())
            .put("digital_signature", ThreatUpdateManager.computeHmacSha256(manifest.getString("sha256"), "another-key"))
        TestSupport.serving(forged.toString(), payload) { url ->
            assertEquals("Cryptographic signature verification failed for threat package.",
                (manager().checkForUpdates(url).exceptionOrNull() as SecurityException).message)
        }
        // The signature is genuine but the payload is altered, so the digest check fails instead.
        TestSupport.serving(manifest.toString(), payload.replace("StandInA", "StandInZ")) { url ->
            assertEquals("Threat package digest does not match signed manifest.",
                (manager().checkForUpdates(url).exceptionOrNull() as SecurityException).message)
        }
        assertEquals(before, snapshot())
    }

    @Test
    fun hmacVerification() {
        // HMAC-SHA256, key "key", of the text below (a widely published test value).
        val data = "The quick brown fox jumps over the lazy dog"
        val sig = "f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8"
        // The uppercase copy also verifies, so the hex comparison ignores case, while a blank
        // signature and a wrong key both fail.
        assertTrue(ThreatUpdateManager.verifyHmacSha256(data, sig, "key"))
        assertTrue(ThreatUpdateManager.verifyHmacSha256(data, sig.uppercase(), "key"))
        assertFalse(ThreatUpdateManager.verifyHmacSha256(data, " ", "key"))
        assertFalse(ThreatUpdateManager.verifyHmacSha256(data, sig, "other-key"))
    }

    @Test
    fun theUpdatedCatalogServesPhishingChecksAndTheNextScan() = runBlocking {
        // The third argument carries two of the names in the added rule's strings list,
        // DevicePolicyManager and lockNow.
        installApp(context, "com.example.locker", "Locker", " DevicePolicyManager lockNow ")
        manager().checkForUpdates().getOrThrow()

        // Built on the same db that the update wrote to, so the engine sees the domain list as
        // updated.
        val eval = PhishingDetectionEngine(db).evaluateUrl("https://parcel-redelivery-fee.com/track")
        assertEquals(PhishingVerdict.PHISHING, eval.verdict)
        // last() collects the whole flow and keeps only its final emission, the completed scan's
        // result.
        val locker = ScanEngine(context, db).performScan(ScanType.QUICK_SCAN).last()
            .scannedApps.single { it.packageName == "com.example.locker" }
        // The evidence list is the assertion message, so a miss shows what the scan did find.
        assertTrue(locker.riskEvaluation.evidenceList.toString(),
            locker.riskEvaluation.evidenceList.any { it.startsWith("YARA Signature Match: Android_Device_Admin_Lock_Abuse") })
    }
}
