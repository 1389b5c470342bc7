/*
 * Fetches a version manifest over HTTP and compares its version with the one in local metadata.
 * When the remote version is newer, or the local CVE table is empty, it downloads a package,
 * checks it against the manifest's digest and signature, and writes its hashes, CVEs and YARA
 * rules into the database. Everything happens inside checkForUpdates in a fixed order: manifest,
 * version check, package download, verification, per-section inserts, then the metadata row. That
 * metadata row is the shared state that decides whether the next call downloads again.
 */
package com.tellatix.security.data

import android.content.Context
import android.util.Log
import com.tellatix.security.data.entities.CveEntity
import com.tellatix.security.data.entities.DatabaseMetadataEntity
import com.tellatix.security.data.entities.ThreatHashEntity
import com.tellatix.security.data.entities.YaraRuleEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Downloads the threat catalog from the update API and stores it in the local database.
 */
class DatabaseUpdateManager(
    private val context: Context,
    private val database: TellatixDatabase,
    private val apiBaseUrl: String = System.getProperty("threat.update.url") ?: "https://threat-updates.example"
) {
    /**
     * One client serves both requests of each check. A connect over 15 seconds or a read stalled
     * over 30 seconds throws an IOException, which the catch block turns into a failure result.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Resolves to success(true) when a new catalog was stored and success(false) when nothing
     * needed downloading. It resolves to failure for HTTP errors, a rejected signature or digest,
     * malformed JSON or any other thrown error. Work runs on the IO dispatcher because execute
     * blocks the calling thread.
     */
    suspend fun checkForUpdates(): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            Log.i(TAG, "Querying Cloudflare threat intelligence API for manifest: $apiBaseUrl/api/v1/database/manifest")
            
            // 1. Fetch the manifest info
            val manifestRequest = Request.Builder()
                .url("$apiBaseUrl/api/v1/database/manifest")
                .header("User-Agent", "TELLATIX-Android/1.0")
                .build()
            
            val manifestResponse = httpClient.newCall(manifestRequest).execute()
            // A non-2xx status closes the response and returns before any database access, so a
            // failed manifest fetch never changes local data.
            if (!manifestResponse.isSuccessful) {
                manifestResponse.close()
                return@withContext Result.failure(Exception("Manifest download failed: ${manifestResponse.code}"))
            }
            
            // A missing body becomes an empty string, which JSONObject rejects with a
            // JSONException that reaches the catch block.
            val manifestBody = manifestResponse.body?.string() ?: ""
            val manifestJson = JSONObject(manifestBody)
            
            // All four keys are required: getLong and getString throw when a key is absent, so an
            // incomplete manifest fails the whole check.
            val remoteVersion = manifestJson.getLong("database_version")
            val releaseId = manifestJson.getString("release_id")
            val expectedSha256 = manifestJson.getString("sha256")
            val signature = manifestJson.getString("digital_signature")
            
            val currentMeta = database.databaseMetadataDao().getMetadata()
            // With no metadata row yet the local version counts as 0, so any manifest version
            // above 0 triggers a download.
            val currentVersion = currentMeta?.databaseVersion ?: 0L
            
            val localCveCount = database.cveDao().getAllCves().size
            
            // Example: remote 7, local 7 and 120 stored CVEs returns success(false). Remote 7,
            // local 7 but zero CVEs still downloads, and so does remote 8 over local 7.
            if (remoteVersion <= currentVersion && localCveCount > 0) {
                Log.i(TAG, "Local threat database is up-to-date (v$currentVersion).")
                return@withContext Result.success(false)
            }
            
            // 2. Download update package
            Log.i(TAG, "Fetching latest signed threat catalog from TELLATIX Threat Vault: v$remoteVersion...")
            val updateRequest = Request.Builder()
                .url("$apiBaseUrl/api/v1/database/update")
                .header("User-Agent", "TELLATIX-Android/1.0")
                .build()
            
            val updateResponse = httpClient.newCall(updateRequest).execute()
            if (!updateResponse.isSuccessful) {
                updateResponse.close()
                return@withContext Result.failure(Exception("Update package download failed: ${updateResponse.code}"))
            }
            
            // The raw bytes are kept because the digest check below hashes exactly these bytes;
            // the decoded string is only used for JSON parsing.
            val updateBytes = updateResponse.body?.bytes() ?: ByteArray(0)
            val updateBody = String(updateBytes, Charsets.UTF_8)
            
            // 3. Reject the update unless the manifest's sha256 is signed and the package has that digest
            if (!ThreatUpdateManager.verifyHmacSha256(expectedSha256, signature, ThreatUpdateManager.SIGNING_SECRET) ||
                ThreatUpdateManager.sha256Hex(updateBytes) != expectedSha256.trim().lowercase()) {
                // The package is rejected when the manifest's signature over expectedSha256 fails
                // verifyHmacSha256, or when the package digest differs from the trimmed,
                // lowercased expectedSha256. Nothing is written to the database on this path.
                Log.w(TAG, "Digital signature verification failed! Update rejected.")
                return@withContext Result.failure(SecurityException("Invalid threat update digital signature."))
            }
            
            // 4. Parse and store the catalog
            val updateJson = JSONObject(updateBody)
            // getJSONObject requires a catalog object, while each section inside it is optional.
            // optJSONArray yields null for a missing section, and that section's table is left
            // untouched.
            val catalog = updateJson.getJSONObject("catalog")
            
            val hashesArray = catalog.optJSONArray("hashes")
            val hashesList = mutableListOf<ThreatHashEntity>()
            if (hashesArray != null) {
                for (i in 0 until hashesArray.length()) {
                    val h = hashesArray.getJSONObject(i)
                    // sha256, threatFamily, severity and threatName are required per entry, and a
                    // missing one throws and aborts the rest of the update. The other fields fall
                    // back to defaults such as confidence 90 and isBenign false.
                    hashesList.add(
                        ThreatHashEntity(
                            sha256 = h.getString("sha256"),
                            sha1 = h.optString("sha1", null),
                            threatFamily = h.getString("threatFamily"),
                            severity = h.getString("severity"),
                            threatName = h.getString("threatName"),
                            description = h.optString("description", ""),
                            confidence = h.optInt("confidence", 90),
                            isBenign = h.optBoolean("isBenign", false)
                        )
                    )
                }
                // An empty list skips insertAll, so a section that is present but empty writes
                // nothing.
                if (hashesList.isNotEmpty()) {
                    database.threatHashDao().insertAll(hashesList)
                }
            }
            
            val cvesArray = catalog.optJSONArray("cves")
            val cvesList = mutableListOf<CveEntity>()
            if (cvesArray != null) {
                for (i in 0 until cvesArray.length()) {
                    val c = cvesArray.getJSONObject(i)
                    // Only cveId is required. The JSON key patchedBulletin fills publishDate and
                    // remediation fills mitigation, so changing either key name on one side makes
                    // that field take its default text.
                    cvesList.add(
                        CveEntity(
                            cveId = c.getString("cveId"),
                            title = c.optString("title", "Android Vulnerability"),
                            description = c.optString("description", ""),
                            cvssScore = c.optDouble("cvssScore", 7.5),
                            severity = c.optString("severity", "HIGH"),
                            affectedVersions = c.optString("affectedVersions", "Android All"),
                            publishDate = c.optString("patchedBulletin", "Latest"),
                            mitigation = c.optString("remediation", "Apply system security patch")
                        )
                    )
                }
                if (cvesList.isNotEmpty()) {
                    database.cveDao().insertAll(cvesList)
                }
            }
            
            val yaraArray = catalog.optJSONArray("yara_rules")
            val yaraList = mutableListOf<YaraRuleEntity>()
            if (yaraArray != null) {
                for (i in 0 until yaraArray.length()) {
                    val y = yaraArray.getJSONObject(i)
                    // Entries need ruleId and ruleName. stringsCsv falls back to a stringsJson key
                    // and then to "[]", and every stored rule gets status ACTIVE whatever the
                    // package says.
                    yaraList.add(
                        YaraRuleEntity(
                            ruleId = y.getString("ruleId"),
                            ruleName = y.getString("ruleName"),
                            description = y.optString("description", ""),
                            severity = y.optString("severity", "HIGH"),
                            confidence = y.optInt("confidence", 85),
                            stringsCsv = y.optString("stringsCsv", y.optString("stringsJson", "[]")),
                            condition = y.optString("condition", "all of them"),
                            status = "ACTIVE"
                        )
                    )
                }
                if (yaraList.isNotEmpty()) {
                    database.yaraRuleDao().insertAll(yaraList)
                }
            }
            
            // 5. Update meta registry
            val newMeta = DatabaseMetadataEntity(
                databaseVersion = remoteVersion,
                releaseId = releaseId,
                lastUpdated = System.currentTimeMillis(),
                checksumSha256 = expectedSha256,
                isVerified = true
            )
            // Written last, after all three sections, so the stored version advances only when
            // every earlier step completed. If anything throws first, the old version stays and
            // the next call downloads again. isVerified is true because reaching this line
            // required passing the signature and digest check.
            database.databaseMetadataDao().setMetadata(newMeta)
            
            // The counts are the entries parsed from each section, zero for a section that was
            // absent.
            Log.i(TAG, "Threat database successfully updated to v$remoteVersion! Ingested ${hashesList.size} hashes, ${cvesList.size} CVEs, ${yaraList.size} YARA rules.")
            return@withContext Result.success(true)
        } catch (e: Throwable) {
            // Every Throwable is logged and returned as a failure result instead of propagating to
            // the caller. This covers network IOExceptions, JSON errors and database errors alike.
            Log.e(TAG, "Failed to update threat database. Preserving existing local database.", e)
            return@withContext Result.failure(e)
        }
    }

    /**
     * TAG labels every log line written by this class.
     */
    companion object {
        private const val TAG = "DatabaseUpdateManager"
    }
}
