/*
 * Pulls a threat-intelligence update from a server, checks that it is authentic, and stores its
 * hashes, domains, URLs and rules in the local database. checkForUpdates runs in a fixed order:
 * fetch the manifest, compare versions, verify the HMAC over the manifest's sha256 field, download
 * the payload, and match its digest against that field. Only then does it parse and insert each
 * category and record the new version in metadata. The companion's HMAC and digest helpers both
 * produce lowercase hex text, which is what lets the two comparisons line up.
 */
package com.tellatix.security.data

import android.content.Context
import android.util.Log
import com.tellatix.security.data.entities.DatabaseMetadataEntity
import com.tellatix.security.data.entities.ThreatDomainEntity
import com.tellatix.security.data.entities.ThreatHashEntity
import com.tellatix.security.data.entities.ThreatUrlEntity
import com.tellatix.security.data.entities.YaraRuleEntity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * OTA Threat Intelligence update manager.
 * Downloads hash, domain and URL blocklists and YARA-like signature rules,
 * verifies the manifest signature, and stores them in the local database.
 * Supports dynamic endpoint configuration for master server synchronizations.
 */
class ThreatUpdateManager(
    private val context: Context,
    private val database: TellatixDatabase,
    private val apiBaseUrl: String = "https://threatfeed.example"
) {
    /**
     * Stateless helpers, callable without an instance. checkForUpdates uses them with
     * SIGNING_SECRET as the key.
     */
    companion object {
        private const val TAG = "ThreatUpdateManager"
        /**
         * The key given to verifyHmacSha256 during every update. As a public const it can also be
         * read from outside this class.
         */
        const val SIGNING_SECRET = "YOUR_SIGNING_SECRET"

        /**
         * Computes HMAC-SHA256 signature for threat datasets.
         */
        fun computeHmacSha256(data: String, secretKey: String): String {
            // Both the key and the data are encoded as UTF-8, so a signer must hash the same byte
            // encoding for the signatures to match.
            val keySpec = javax.crypto.spec.SecretKeySpec(secretKey.toByteArray(Charsets.UTF_8), "HmacSHA256")
            val mac = javax.crypto.Mac.getInstance("HmacSHA256")
            mac.init(keySpec)
            val hmacBytes = mac.doFinal(data.toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, and negative bytes print unsigned: 0x0A
            // gives "0a" and -1 gives "ff". The 32-byte HMAC therefore yields 64 characters.
            return hmacBytes.joinToString("") { "%02x".format(it) }
        }

        /**
         * Verifies HMAC signature of threat database packages.
         * A blank expected signature is rejected.
         */
        fun verifyHmacSha256(data: String, expectedSignatureHex: String, secretKey: String): Boolean {
            // A blank signature is rejected before any MAC work happens, so an absent
            // "digital_signature" field (defaulted to "") can never pass.
            if (expectedSignatureHex.isBlank()) return false
            return try {
                val computed = computeHmacSha256(data, secretKey)
                // isEqual compares the strings as bytes, and texts of different lengths are
                // unequal. The expected value is trimmed and lowercased so uppercase or padded hex
                // still matches the always-lowercase computed text.
                java.security.MessageDigest.isEqual(
                    computed.lowercase().toByteArray(Charsets.UTF_8),
                    expectedSignatureHex.trim().lowercase().toByteArray(Charsets.UTF_8)
                )
            } catch (e: Exception) {
                // Any failure, such as an unavailable algorithm, counts as a failed verification
                // rather than propagating.
                false
            }
        }

        /**
         * This uses the same lowercase two-digit hex format as computeHmacSha256, so the digest
         * comparisons here and in DatabaseUpdateManager work on matching text.
         */
        fun sha256Hex(data: ByteArray): String {
            // Produces 64 hex characters for any input, including empty input.
            val digest = java.security.MessageDigest.getInstance("SHA-256").digest(data)
            return digest.joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * One client serves both requests. Connecting may take up to 15 seconds and each read up to
     * 30, and a timeout surfaces as an exception caught at the end of checkForUpdates.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Executes threat database synchronization.
     * Accepts an optional overrideBaseUrl to support dynamic URL routing.
     */
    suspend fun checkForUpdates(overrideBaseUrl: String? = null): Result<UpdateStatus> = withContext(Dispatchers.IO) {
        // The override applies only to this call and is not stored, so later calls fall back to
        // apiBaseUrl.
        val activeBaseUrl = overrideBaseUrl ?: apiBaseUrl
        return@withContext try {
            Log.i(TAG, "Checking for threat intelligence updates at $activeBaseUrl/api/v1/database/manifest")
            val manifestReq = Request.Builder()
                .url("$activeBaseUrl/api/v1/database/manifest")
                .header("User-Agent", "TELLATIX-Android/1.1")
                .build()

            // 1. Fetch remote manifest descriptor
            val response = httpClient.newCall(manifestReq).execute()
            // The response is closed before returning on a non-2xx status, and the HTTP code is
            // put in the failure message.
            if (!response.isSuccessful) {
                response.close()
                return@withContext Result.failure(Exception("Manifest download failed with HTTP ${response.code}"))
            }

            // A missing body becomes "", which JSONObject cannot parse. The resulting exception
            // ends up as a failure in the catch block.
            val responseBody = response.body?.string() ?: ""
            val json = JSONObject(responseBody)

            // "database_version" and "release_id" are required, and getLong or getString throw if
            // they are absent. The sha256 and signature fields default to "" and are checked
            // further down.
            val remoteVersion = json.getLong("database_version")
            val remoteReleaseId = json.getString("release_id")
            val remoteSha256 = json.optString("sha256", "")
            val remoteSignature = json.optString("digital_signature", "")

            // 2. Check local database installed version
            val metadataDao = database.databaseMetadataDao()
            val localMetadata = metadataDao.getMetadata()
            // With no metadata row the local version is treated as 0, so on a first install any
            // remote version above 0 proceeds.
            val localVersion = localMetadata?.databaseVersion ?: 0L

            // Equal or older remote versions stop here before any signature check or download. For
            // example, remote 7 with local 7 returns without fetching the payload.
            if (remoteVersion <= localVersion) {
                Log.i(TAG, "Local threat intelligence (v$localVersion) is up to date with remote (v$remoteVersion).")
                return@withContext Result.success(
                    UpdateStatus(
                        available = true,
                        remoteVersion = remoteVersion,
                        localVersion = localVersion,
                        hashesAdded = 0,
                        domainsAdded = 0,
                        urlsAdded = 0,
                        rulesAdded = 0,
                        message = "Database is already at latest version (v$localVersion)."
                    )
                )
            }

            // 3. Verify HMAC signatures of dataset manifest descriptor
            // The HMAC covers only the manifest's sha256 text. The payload is bound to it
            // afterwards by the digest comparison, so both checks must pass before anything is
            // parsed. A missing sha256 defaults to blank and is rejected here.
            if (remoteSha256.isBlank() || !verifyHmacSha256(remoteSha256, remoteSignature, SIGNING_SECRET)) {
                Log.w(TAG, "Threat feed digital signature mismatch! Rejecting update package.")
                return@withContext Result.failure(SecurityException("Cryptographic signature verification failed for threat package."))
            }

            // 4. Download actual Threat Intelligence array contents
            val updateFeedReq = Request.Builder()
                .url("$activeBaseUrl/api/v1/database/update")
                .header("User-Agent", "TELLATIX-Android/1.1")
                .build()

            // The payload request is sent only after the manifest signature has passed, so an
            // unsigned manifest never triggers a download.
            val updateFeedRes = httpClient.newCall(updateFeedReq).execute()
            if (!updateFeedRes.isSuccessful) {
                updateFeedRes.close()
                return@withContext Result.failure(Exception("Threat package download failed with HTTP ${updateFeedRes.code}"))
            }

            // The digest is taken over the raw bytes before any decoding, so it covers exactly
            // what is parsed afterwards.
            val updateBytes = updateFeedRes.body?.bytes() ?: ByteArray(0)
            val payloadSha256 = sha256Hex(updateBytes)
            // The manifest value is trimmed and lowercased to match sha256Hex's lowercase output,
            // so "AB…" and "ab…" compare equal.
            if (!java.security.MessageDigest.isEqual(
                    payloadSha256.toByteArray(Charsets.UTF_8),
                    remoteSha256.trim().lowercase().toByteArray(Charsets.UTF_8)
                )
            ) {
                Log.w(TAG, "Threat package digest does not match signed manifest! Rejecting update package.")
                return@withContext Result.failure(SecurityException("Threat package digest does not match signed manifest."))
            }
            val updateContent = String(updateBytes, Charsets.UTF_8)
            val updateJson = JSONObject(updateContent)
            // "catalog" is required and getJSONObject throws without it, but each of the four
            // arrays inside it is optional.
            val catalog = updateJson.getJSONObject("catalog")

            // 5. Parse & Ingest Hash Signatures
            var hashesAdded = 0
            // An absent array skips the category. Inside it, each element must be an object with
            // sha256, threatFamily, severity and threatName, or parsing throws.
            val hashesArray = catalog.optJSONArray("hashes")
            if (hashesArray != null) {
                val hashEntities = mutableListOf<ThreatHashEntity>()
                for (i in 0 until hashesArray.length()) {
                    val h = hashesArray.getJSONObject(i)
                    hashEntities.add(
                        ThreatHashEntity(
                            sha256 = h.getString("sha256"),
                            sha1 = h.optString("sha1", null),
                            threatFamily = h.getString("threatFamily"),
                            severity = h.getString("severity"),
                            threatName = h.getString("threatName"),
                            description = h.optString("description", ""),
                            confidence = h.optInt("confidence", 90),
                            isBenign = h.optBoolean("isBenign", false),
                            signatureVersion = remoteVersion
                        )
                    )
                }
                // The count is the number of entities passed to insertAll, not the number of rows
                // the DAO actually changed.
                if (hashEntities.isNotEmpty()) {
                    database.threatHashDao().insertAll(hashEntities)
                    hashesAdded = hashEntities.size
                }
            }

            // 6. Parse & Ingest Domain blocklists
            var domainsAdded = 0
            // Categories are inserted one after another as they are parsed. An exception in a
            // later category returns failure after earlier inserts were issued, and the metadata
            // version is left unchanged.
            val domainsArray = catalog.optJSONArray("domains")
            if (domainsArray != null) {
                val domainEntities = mutableListOf<ThreatDomainEntity>()
                for (i in 0 until domainsArray.length()) {
                    val d = domainsArray.getJSONObject(i)
                    domainEntities.add(
                        ThreatDomainEntity(
                            domain = d.getString("domain"),
                            threatType = d.optString("threatType", "MALWARE_DISTRIBUTION"),
                            severity = d.optString("severity", "HIGH"),
                            confidence = d.optInt("confidence", 90),
                            description = d.optString("description", ""),
                            source = d.optString("source", "CLOUD_SYNC")
                        )
                    )
                }
                if (domainEntities.isNotEmpty()) {
                    database.threatDomainDao().insertAll(domainEntities)
                    domainsAdded = domainEntities.size
                }
            }

            // 7. Parse & Ingest Blocklist URLs
            var urlsAdded = 0
            // Only "url" is required. The other fields fall back to defaults such as "PHISHING",
            // "HIGH" and confidence 90.
            val urlsArray = catalog.optJSONArray("urls")
            if (urlsArray != null) {
                val urlEntities = mutableListOf<ThreatUrlEntity>()
                for (i in 0 until urlsArray.length()) {
                    val u = urlsArray.getJSONObject(i)
                    urlEntities.add(
                        ThreatUrlEntity(
                            url = u.getString("url"),
                            domain = u.optString("domain", ""),
                            threatType = u.optString("threatType", "PHISHING"),
                            severity = u.optString("severity", "HIGH"),
                            confidence = u.optInt("confidence", 90),
                            description = u.optString("description", ""),
                            source = u.optString("source", "CLOUD_SYNC")
                        )
                    )
                }
                if (urlEntities.isNotEmpty()) {
                    database.threatUrlDao().insertAll(urlEntities)
                    urlsAdded = urlEntities.size
                }
            }

            // 8. Parse & Ingest YARA-like dynamic signature rules
            var rulesAdded = 0
            val rulesArray = catalog.optJSONArray("yara_rules")
            if (rulesArray != null) {
                val ruleEntities = mutableListOf<YaraRuleEntity>()
                for (i in 0 until rulesArray.length()) {
                    val r = rulesArray.getJSONObject(i)
                    // A "strings" array takes precedence and is flattened to comma-separated text,
                    // so ["a","b"] becomes "a,b". Without the array, a ready-made "stringsCsv" is
                    // used, or "" if that is also absent.
                    val stringsRaw = if (r.optJSONArray("strings") != null) {
                        val sa = r.getJSONArray("strings")
                        (0 until sa.length()).map { sa.getString(it) }.joinToString(",")
                    } else {
                        r.optString("stringsCsv", "")
                    }

                    // Every ingested rule is stored as ACTIVE and tagged with the remote version.
                    // Only ruleId and ruleName are required.
                    ruleEntities.add(
                        YaraRuleEntity(
                            ruleId = r.getString("ruleId"),
                            ruleName = r.getString("ruleName"),
                            description = r.optString("description", ""),
                            severity = r.optString("severity", "HIGH"),
                            confidence = r.optInt("confidence", 90),
                            stringsCsv = stringsRaw,
                            condition = r.optString("condition", "all of them"),
                            version = remoteVersion,
                            status = "ACTIVE"
                        )
                    )
                }
                if (ruleEntities.isNotEmpty()) {
                    database.yaraRuleDao().insertAll(ruleEntities)
                    rulesAdded = ruleEntities.size
                }
            }

            // 9. Persist database version head info in TellatixDatabase metadata
            val updatedMetadata = DatabaseMetadataEntity(
                databaseVersion = remoteVersion,
                releaseId = remoteReleaseId,
                lastUpdated = System.currentTimeMillis(),
                checksumSha256 = remoteSha256,
                isVerified = true
            )
            // Metadata is written last, so the stored version advances only after all parsing and
            // inserts succeeded. The next call's up-to-date check compares against this row.
            database.databaseMetadataDao().setMetadata(updatedMetadata)

            Log.i(TAG, "Threat Intelligence database successfully updated to v$remoteVersion.")
            // localVersion here is still the value read before the update, so callers can see the
            // old and new versions together.
            return@withContext Result.success(
                UpdateStatus(
                    available = true,
                    remoteVersion = remoteVersion,
                    localVersion = localVersion,
                    hashesAdded = hashesAdded,
                    domainsAdded = domainsAdded,
                    urlsAdded = urlsAdded,
                    rulesAdded = rulesAdded,
                    message = "Successfully synchronized $remoteReleaseId (v$remoteVersion)."
                )
            )

        } catch (e: Exception) {
            // Network, JSON and database exceptions all end up here and are returned as
            // Result.failure rather than thrown to the caller.
            Log.e(TAG, "Threat update failed", e)
            Result.failure(e)
        }
    }
}
