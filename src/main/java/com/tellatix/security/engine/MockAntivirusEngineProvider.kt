/*
 * Provides a test antivirus engine that flags only EICAR test artifacts: a file whose text starts
 * with the EICAR string, one matching SHA-256 hash, or a URL on the wicar.org test host. Every
 * other input is reported clean. Every scan result sets scanSuccessful to true, even when the file
 * could not be read. scanApk simply delegates to scanFile. Each result carries this provider's
 * display name and version so that callers can attribute the verdict.
 */
package com.tellatix.security.engine

import java.io.File

class MockAntivirusEngineProvider : AntivirusEngineProvider {

    override val providerId: String = "MOCK_AV_ENGINE_TEST"
    
    override val displayName: String = "TELLATIX Mock Security Engine"
    
    override val engineVersion: String = "1.0.0-mock"
    
    override val databaseVersion: Long = 2026092701L

    override suspend fun scanFile(file: File): EngineScanResult {
        // Only files named like the EICAR test file or sized like the EICAR string are read and compared
        // A missing file reports length 0, so it is read only when its name contains "eicar".
        if (file.name.contains("eicar", ignoreCase = true) || file.length() in 60..75) {
            // A read failure becomes an empty string, which never matches. An unreadable file
            // therefore falls through to the SAFE result instead of throwing.
            val text = try { file.readText().trim() } catch (e: Exception) { "" }
            val eicarString = "X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!"
            // Only a prefix match is needed after trimming. Leading whitespace or extra content
            // after the EICAR text still yields MALICIOUS.
            if (text.startsWith(eicarString)) {
                return EngineScanResult(
                    engineName = displayName,
                    engineVersion = engineVersion,
                    verdict = SecurityVerdict.MALICIOUS,
                    threatName = "EICAR-Standard-Antivirus-Test-File",
                    details = "Industry standard benign antivirus testing artifact",
                    scanSuccessful = true
                )
            }
        }
        return EngineScanResult(
            engineName = displayName,
            engineVersion = engineVersion,
            verdict = SecurityVerdict.SAFE,
            threatName = null,
            details = "Clean scan by mock provider adapter",
            scanSuccessful = true
        )
    }

    override suspend fun scanApk(apkFile: File): EngineScanResult {
        // APKs are scanned the same way as plain files
        return scanFile(apkFile)
    }

    override suspend fun checkHash(sha256: String): HashReputation {
        val eicarSha256 = "275a021bbfb6489e54d471899f7db9d1663fc695ec2fe2a2c4538aabf651fd0f"
        // The comparison ignores case, so an upper-case hex digest also matches; the returned
        // record keeps the caller's original casing.
        return if (sha256.equals(eicarSha256, ignoreCase = true)) {
            HashReputation(
                sha256Hash = sha256,
                isMalicious = true,
                threatName = "Test.EICAR",
                confidence = 100,
                sourceName = displayName
            )
        } else {
            HashReputation(
                sha256Hash = sha256,
                isMalicious = false,
                sourceName = displayName
            )
        }
    }

    override suspend fun checkUrl(url: String): UrlReputation {
        val testMaliciousUrl = "http://malware.wicar.org/data/eicar.com"
        return if (url.equals(testMaliciousUrl, ignoreCase = true) || url.contains("wicar.org")) {
            UrlReputation(
                url = url,
                isPhishing = true,
                threatCategory = "TEST_MALWARE_HOST",
                sourceName = displayName
            )
        } else {
            UrlReputation(
                url = url,
                isPhishing = false,
                sourceName = displayName
            )
        }
    }
}
