package com.tellatix.security.engine

import com.tellatix.security.data.entities.YaraRuleEntity
import java.io.File
import java.util.zip.ZipFile

class YaraEngine {

    /**
     * Evaluates the given rules against strings extracted from the APK's DEX files and manifest.
     */
    fun evaluateApk(apkFile: File, activeRules: List<YaraRuleEntity>): List<YaraMatch> {
        val detections = mutableListOf<YaraMatch>()
        if (!apkFile.exists() || !apkFile.canRead()) return detections

        try {
            // Read constants from the DEX/Manifest files in the archive
            val extractedStrings = extractStringsFromApk(apkFile)

            for (rule in activeRules) {
                // An empty or all-blank list still matches under "all of them" (0 of 0), but never
                // under any other condition.
                val requiredStrings = rule.stringsCsv.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                
                // Perform static rule matching
                val matched = requiredStrings.filter { extractedStrings.contains(it) }
                
                var isMatch = true
                // Conditions are compared exactly, so different case or spacing falls through to
                // the majority rule.
                when (rule.condition) {
                    "all of them" -> {
                        if (matched.size != requiredStrings.size) isMatch = false
                    }
                    "any of them" -> {
                        if (matched.isEmpty()) isMatch = false
                    }
                    else -> {
                        // Any other condition requires a strict majority of the rule strings
                        if (matched.size < (requiredStrings.size / 2 + 1)) isMatch = false
                    }
                }

                if (isMatch) {
                    detections.add(
                        YaraMatch(
                            ruleId = rule.ruleId,
                            ruleName = rule.ruleName,
                            severity = rule.severity,
                            confidence = rule.confidence,
                            description = rule.description,
                            matchedStrings = matched
                        )
                    )
                }
            }
        } catch (e: Throwable) {
            // A failed scan returns the matches found so far
        }
        return detections
    }

    private fun extractStringsFromApk(apkFile: File): Set<String> {
        val strings = mutableSetOf<String>()
        val zip = try {
            ZipFile(apkFile)
        } catch (e: Exception) {
            return strings
        }

        try {
            // Stop reading each entry once about 4 MB of it has been consumed
            zip.use { z ->
                val entries = z.entries()
                var processedCount = 0
                // Only dex and manifest entries count toward the limit of six; other entries are
                // skipped without counting.
                while (entries.hasMoreElements() && processedCount < 6) {
                    val entry = entries.nextElement()
                    if (entry.name.endsWith(".dex") || entry.name == "AndroidManifest.xml") {
                        processedCount++
                        val maxBytes = minOf(entry.size, 4 * 1024 * 1024L)
                        var readBytes = 0L
                        z.getInputStream(entry).use { ins ->
                            val buf = ByteArray(65536)
                            var len: Int
                            // Each read happens before the size check, so an entry may yield up to
                            // one buffer past the limit.
                            while (ins.read(buf).also { len = it } != -1 && readBytes < maxBytes) {
                                readBytes += len
                                // ISO-8859-1 maps every byte to one char, so any binary decodes
                                // without error.
                                val chunkStr = String(buf, 0, len, Charsets.ISO_8859_1)
                                // Simple regex static string extraction (min 8 characters of allowed characters)
                                val regex = Regex("[a-zA-Z0-9_.]{8,}")
                                regex.findAll(chunkStr).forEach {
                                    // After 2000 distinct strings, later entries add nothing.
                                    if (strings.size < 2000) {
                                        strings.add(it.value)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Read errors keep the strings collected before the failure
        }
        return strings
    }
}
