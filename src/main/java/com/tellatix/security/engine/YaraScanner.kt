package com.tellatix.security.engine

import com.tellatix.security.data.entities.YaraRuleEntity
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipFile
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class YaraScanner {
    /**
     * Scan an APK file by matching the strings of YARA rules against strings extracted
     * from its DEX files and manifest, within limits on entries, bytes read and time.
     */
    suspend fun scanApk(
        apkFile: File,
        activeRules: List<YaraRuleEntity>
    ): List<YaraScanMatch> = withContext(Dispatchers.IO) {
        // A missing or unreadable file, or no rules, gives no matches without opening the archive.
        if (!apkFile.exists() || !apkFile.canRead() || activeRules.isEmpty()) {
            return@withContext emptyList()
        }

        val matches = mutableListOf<YaraScanMatch>()

        // Only active, verified rules take part in the scan
        val verifiedRules = activeRules.filter {
            it.status == "ACTIVE" && it.isVerified
        }
        if (verifiedRules.isEmpty()) return@withContext emptyList()

        // A scan that runs past the timeout reports no matches
        withTimeoutOrNull(SCAN_TIMEOUT_MS) {
            try {
                val extractedStrings = extractStringsSafely(apkFile)

                for (rule in verifiedRules) {
                    // Safe cancellation check
                    ensureActive()

                    val ruleStrings = rule.stringsCsv
                        .split(",")
                        .map { it.trim() }
                        .filter { it.length in 4..256 }

                    if (ruleStrings.isEmpty()) continue

                    // Matching is exact membership in the extracted set, so only rule strings of 6
                    // to 128 letters, digits, underscores or dots can match.
                    val matchedStrings = ruleStrings.filter { extractedStrings.contains(it) }

                    // Conditions are trimmed and lowercased, so "Any Of Them " is treated as "any
                    // of them".
                    val isTriggered = when (rule.condition.trim().lowercase()) {
                        "any of them" -> matchedStrings.isNotEmpty()
                        "all of them" -> matchedStrings.size == ruleStrings.size
                        else -> {
                            // Default to more than half of the rule strings matching
                            matchedStrings.size >= (ruleStrings.size / 2) + 1
                        }
                    }

                    if (isTriggered) {
                        matches.add(
                            YaraScanMatch(
                                ruleId = rule.ruleId,
                                ruleName = rule.ruleName,
                                severity = rule.severity,
                                confidence = rule.confidence,
                                description = rule.description,
                                matchedStrings = matchedStrings,
                                ruleVersion = rule.version
                            )
                        )
                    }
                }
            } catch (e: Throwable) {
                // A failed scan keeps the matches found so far
            }
            matches
        } ?: emptyList()
    }

    /**
     * Verify the checksum of a rule against its signature components.
     */
    fun validateRuleIntegrity(rule: YaraRuleEntity): Boolean {
        if (rule.ruleId.isBlank() || rule.stringsCsv.isBlank()) return false
        if (rule.checksumSha256.isBlank()) return true // Rules without a checksum are accepted
        val computedHash = computeRuleChecksum(rule.ruleId, rule.stringsCsv, rule.condition)
        return computedHash.equals(rule.checksumSha256, ignoreCase = true)
    }

    /**
     * Compute SHA-256 checksum of rule signature components.
     */
    fun computeRuleChecksum(ruleId: String, stringsCsv: String, condition: String): String {
        // For example, ruleId r1, strings "abc,def" and condition "any of them" hash the text
        // "r1:abc,def:any of them".
        val input = "$ruleId:$stringsCsv:$condition"
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        // This gives 64 lowercase hex characters; the comparison in validateRuleIntegrity ignores
        // case.
        return hashBytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Safely extract printable identifier-like strings from the DEX files and AndroidManifest.xml
     * of an APK, with strict limits on entry count, bytes read and strings collected.
     */
    private suspend fun extractStringsSafely(apkFile: File): Set<String> {
        val extracted = HashSet<String>()
        val zipFile = try {
            ZipFile(apkFile)
        } catch (e: Exception) {
            return extracted
        }

        try {
            zipFile.use { zip ->
                val entries = zip.entries()
                var entryCount = 0
                // Only .dex and manifest entries count toward the limit, so other entries are
                // skipped over without bound.
                while (entries.hasMoreElements() && entryCount < MAX_DEX_ENTRIES_SCANNED) {
                    coroutineContext.ensureActive()
                    val entry = entries.nextElement()
                    val name = entry.name
                    if (name.endsWith(".dex") || entry.name == "AndroidManifest.xml") {
                        entryCount++
                        val input = zip.getInputStream(entry)
                        // An entry whose size is unknown reports -1, so maxRead becomes -1 and
                        // none of its bytes are scanned.
                        val maxRead = MAX_BYTES_PER_ENTRY.coerceAtMost(entry.size)
                        var bytesReadTotal: Long = 0

                        input.use { stream ->
                            val buffer = ByteArray(65536) // 64 KB read buffer
                            var bytesRead: Int
                            // The limit is checked only after each read, so the last chunk can
                            // carry the total up to 64 KB past maxRead.
                            while (stream.read(buffer).also { bytesRead = it } != -1 && bytesReadTotal < maxRead) {
                                coroutineContext.ensureActive()
                                bytesReadTotal += bytesRead
                                // ISO-8859-1 maps every byte to exactly one char, so any byte
                                // sequence converts without error and offsets stay aligned.
                                val slice = String(buffer, 0, bytesRead, Charsets.ISO_8859_1)
                                val regex = Regex("[a-zA-Z0-9_.]{6,128}")
                                for (match in regex.findAll(slice)) {
                                    // This ends only the current match loop; later chunks are
                                    // still read but add nothing once 2500 strings are held.
                                    if (extracted.size >= MAX_STRINGS_EXTRACTED) break
                                    extracted.add(match.value)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Unreadable archives yield the strings collected so far
        }
        return extracted
    }

    companion object {
        private const val MAX_DEX_ENTRIES_SCANNED = 4
        private const val MAX_BYTES_PER_ENTRY = 3 * 1024 * 1024L // 3 MB limit
        private const val MAX_STRINGS_EXTRACTED = 2500
        private const val SCAN_TIMEOUT_MS = 5000L
    }
}
