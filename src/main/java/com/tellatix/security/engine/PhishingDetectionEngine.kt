/*
 * Scores a URL for phishing risk, first against stored threat-intelligence records and then with
 * additive heuristics. evaluateUrl trims the input and gets a host from extractDomain. An active
 * stored URL or domain record ends the check at once, with a fixed high score. Otherwise each
 * heuristic that fires adds points and one evidence string, and the sum picks the verdict and sets
 * the confidence. All of this runs on the IO dispatcher, where the database lookups happen.
 */
package com.tellatix.security.engine

import com.tellatix.security.data.TellatixDatabase
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Advanced Phishing Detection Engine
 * Features:
 * - Heuristic keyword matching against high-value targeted platforms and wallets
 * - Punycode homograph attack detection
 * - Suspicious TLDs and excessive subdomain nesting verification
 * - DB lookup for malicious URL/domain indicators
 */
class PhishingDetectionEngine(private val database: TellatixDatabase? = null) {

    /**
     * Compared with the lowercased last dot-separated label of the domain, so "evil.XYZ" still
     * matches "xyz".
     */
    private val suspiciousTlds = setOf(
        "top", "xyz", "buzz", "work", "click", "rest", "fit", "surf", "cfd", "sbs", "quest", "cam"
    )

    private val credentialKeywords = listOf(
        "login", "signin", "verify", "secure", "account", "banking", 
        "update-pin", "mpin", "wallet", "recovery", "authenticate", "passcode", "security-alert"
    )

    private val highValueBrands = listOf(
        "paypal", "google", "apple", "microsoft", "gcash", "maya", "bdo", "bpi", "binance", "metamask", "coinbase", "facebook", "whatsapp", "telegram"
    )

    /**
     * Blank input returns UNKNOWN with zero scores and no lookups; every other path ends in a
     * verdict from stored records or from the heuristic sum.
     */
    suspend fun evaluateUrl(rawUrl: String): PhishingEvaluation = withContext(Dispatchers.IO) {
        val evidence = mutableListOf<String>()
        var riskScore = 0
        val url = rawUrl.trim()

        if (url.isBlank()) {
            return@withContext PhishingEvaluation(
                url = url,
                domain = "",
                verdict = PhishingVerdict.UNKNOWN,
                confidence = 0,
                riskScore = 0,
                evidence = listOf("Empty or invalid URL provided")
            )
        }

        val domain = extractDomain(url)

        // Step 1: Check local Database Threat Intelligence indicators
        database?.let { db ->
            // Match exact URL
            val urlThreatIntel = db.threatUrlDao().findByUrl(url)
            // An inactive record is ignored, and the domain check and heuristics still run.
            if (urlThreatIntel != null && urlThreatIntel.isActive) {
                evidence.add("Known Threat Intelligence URL match: ${urlThreatIntel.threatType} (${urlThreatIntel.description})")
                // A threat type containing PHISH or CREDENTIAL gives PHISHING, any other type
                // gives MALICIOUS; the record's confidence is raised to at least 95.
                return@withContext PhishingEvaluation(
                    url = url,
                    domain = domain,
                    verdict = if (urlThreatIntel.threatType.contains("PHISH") || urlThreatIntel.threatType.contains("CREDENTIAL")) PhishingVerdict.PHISHING else PhishingVerdict.MALICIOUS,
                    confidence = maxOf(95, urlThreatIntel.confidence),
                    riskScore = 98,
                    evidence = evidence
                )
            }

            // Match exact domain intel
            var domainThreatIntel = db.threatDomainDao().findByDomain(domain)
            // Subdomain matching is tried only when the exact domain lookup finds nothing.
            if (domainThreatIntel == null) {
                // Try sub-domain inheritance matching
                domainThreatIntel = db.threatDomainDao().matchSubdomain(domain)
            }
            if (domainThreatIntel != null && domainThreatIntel.isActive) {
                evidence.add("Threat Intelligence Domain match: ${domainThreatIntel.threatType} (${domainThreatIntel.description})")
                // Unlike the URL match, only "PHISH" selects PHISHING here, and confidence is
                // raised to at least 90.
                return@withContext PhishingEvaluation(
                    url = url,
                    domain = domain,
                    verdict = if (domainThreatIntel.threatType.contains("PHISH")) PhishingVerdict.PHISHING else PhishingVerdict.MALICIOUS,
                    confidence = maxOf(90, domainThreatIntel.confidence),
                    riskScore = 95,
                    evidence = evidence
                )
            }
        }

        // Step 2: Heuristic Check 1 - Raw IP Address usage instead of registered domain
        if (url.matches(Regex("^(?:https?://)?([0-9]{1,3}\\.){3}[0-9]{1,3}(?::[0-9]+)?(?:/.*)?\$"))) {
            // The pattern allows an optional http(s) scheme, four dot-separated groups of one to
            // three digits, an optional port and an optional path.
            riskScore += 35
            evidence.add("URL targets raw IP address instead of legitimate registered hostname")
        }

        // Step 3: Heuristic Check 2 - Homograph attacks / Punycode encoded domains
        if (domain.startsWith("xn--") || domain.contains(".xn--")) {
            // IDN labels begin with "xn--", so both the first label and any later label are
            // checked.
            riskScore += 40
            evidence.add("Punycode (IDN) homograph encoding detected: potential Cyrillic/Greek character spoofing")
        }

        // Step 4: Heuristic Check 3 - Excessive domain depth (Subdomain matching/phishing kits)
        val domainSegments = domain.split(".")
        if (domainSegments.size >= 4) {
            riskScore += 25
            evidence.add("Excessive subdomain depth (${domainSegments.size} segments): domain masquerading pattern")
        }

        // Step 5: Heuristic Check 4 - Known brands impersonation in subdomains (e.g. paypal.secure-bank.com)
        val tld = domain.substringAfterLast(".").lowercase()
        // Plain substring test: "paypal.secure-bank.com" adds 45, but "paypal.com" and
        // "login.paypal.com" are exempt; the loop stops at the first hit, so 45 is added at most
        // once.
        for (brand in highValueBrands) {
            if (domain.contains(brand) && !domain.endsWith(".$brand.com") && domain != "$brand.com") {
                evidence.add("Financial or major platform brand name appears in an untrusted subdomain")
                riskScore += 45
                break
            }
        }

        // Step 6: Heuristic Check 5 - Suspicious TLD checking
        if (suspiciousTlds.contains(tld)) {
            riskScore += 20
            evidence.add("Domain uses high-abuse top-level domain (.$tld)")
        }

        // Step 7: Heuristic Check 6 - Path credential harvesting features
        val urlLower = url.lowercase()
        // Searches the whole lowercased URL, host included; "secure-login.xyz/verify" matches
        // secure, login and verify and adds 20, while a single keyword adds nothing.
        val matchingPathKeywords = credentialKeywords.filter { urlLower.contains(it) }
        if (matchingPathKeywords.size >= 2) {
            riskScore += 20
            evidence.add("Path contains credential-harvesting indicators: ${matchingPathKeywords.joinToString(", ")}")
        }

        // Step 8: Direct APK download links
        if (url.endsWith(".apk", ignoreCase = true)) {
            riskScore += 25
            evidence.add("URL points to direct unvetted Android APK package download")
        }

        // Re-evaluate final verdict
        val verdict = when {
            // Thresholds apply to the uncapped sum; for example a brand hit (45) plus a suspicious
            // TLD (20) gives 65 and SUSPICIOUS, and adding a keyword match (20) gives 85 and
            // PHISHING.
            riskScore >= 70 -> PhishingVerdict.PHISHING
            riskScore >= 40 -> PhishingVerdict.SUSPICIOUS
            // A score of 0 ends as SAFE either here or through the else branch.
            riskScore == 0 && (domain.endsWith(".google.com") || domain.endsWith(".android.com") || domain.endsWith(".github.com")) -> PhishingVerdict.SAFE
            riskScore in 1..39 -> PhishingVerdict.SUSPICIOUS
            else -> PhishingVerdict.SAFE
        }

        // Confidence is the score plus 40, capped at 95, so a clean URL reports 40; the stored
        // risk score is capped at 100, though the heuristics can sum to 210.
        return@withContext PhishingEvaluation(
            url = url,
            domain = domain,
            verdict = verdict,
            confidence = minOf(95, riskScore + 40),
            riskScore = minOf(100, riskScore),
            evidence = if (evidence.isEmpty()) listOf("No known phishing or deceptive indicators identified") else evidence
        )
    }

    fun extractDomain(url: String): String {
        return try {
            val parsed = URI(if (!url.startsWith("http://") && !url.startsWith("https://")) "https://$url" else url)
            val host = parsed.host
            host?.lowercase()?.removePrefix("www.") ?: url.substringAfter("://").substringBefore("/").substringBefore(":").lowercase().removePrefix("www.")
        } catch (e: Exception) {
            url.substringAfter("://").substringBefore("/").substringBefore(":").lowercase().removePrefix("www.")
        }
    }
}
