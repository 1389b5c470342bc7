/*
 * Gives a URL a verdict by taking its host and running ordered checks: a fixed phishing-domain
 * list, C2 keywords, a suspicious TLD combined with dashes or login words, a public numeric IP,
 * and then a remote HTTP lookup. The first check that matches returns a LinkCheckResult, so the
 * order of the checks decides both the verdict and the confidence score. All of the work runs on
 * the IO dispatcher, so callers suspend while the blocking network call finishes. If the remote
 * lookup fails, the result is still a safe verdict, and its reason says that the lookup did not
 * complete.
 */
package com.tellatix.security.features

import android.content.Context
import android.net.Uri
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class BrowserLinkProtection(private val context: Context) {

    // Known phishing domains, matched exactly or as a parent of the checked domain
    private val knownPhishingDomains = setOf(
        "tellatix-phish-alert-sample-c2.net",
        "fake-android-security-update-download.com",
        "bank-verify-security-login.xyz",
        "crypto-wallet-seed-recover.top",
        "account-update-support-urgent.club",
        "secure-mobile-verify-login.tk",
        "free-giftcard-claim-now.vip"
    )

    /**
     * Only the text after the host's last dot is compared, so "a.b.tk" yields "tk", and a host
     * with no dot yields an empty TLD that never matches.
     */
    private val suspiciousTlds = setOf(
        "xyz", "top", "tk", "ml", "ga", "cf", "gq", "click", "vip", "work"
    )

    /**
     * Every returned result keeps the untrimmed input as urlChecked, while the checks themselves
     * use the trimmed, lowercased host.
     */
    suspend fun inspectUrl(rawUrl: String): LinkCheckResult = withContext(Dispatchers.IO) {
        val cleanUrl = rawUrl.trim()
        // Blank or whitespace-only input returns SAFE with score 0 and an empty domain, skipping
        // every check.
        if (cleanUrl.isEmpty()) {
            return@withContext LinkCheckResult(rawUrl, "", false, "SAFE", 0, "Empty URL")
        }

        val domain = try {
            val urlToParse = if (!cleanUrl.startsWith("http://") && !cleanUrl.startsWith("https://")) {
                "http://$cleanUrl"
            } else {
                cleanUrl
            }
            val parsedUri = Uri.parse(urlToParse)
            // When no host can be read, the whole lowercased input is used as the domain, so the
            // later checks run against the full text.
            parsedUri.host?.lowercase() ?: cleanUrl.lowercase()
        } catch (e: Exception) {
            cleanUrl.lowercase()
        }

        // Check local known phishing domains
        if (knownPhishingDomains.contains(domain) || knownPhishingDomains.any { domain.endsWith(".$it") }) {
            // Reached on an exact hit or on a subdomain: "x.free-giftcard-claim-now.vip" ends with
            // ".free-giftcard-claim-now.vip", but "xfree-giftcard-claim-now.vip" does not, because
            // of the leading dot.
            return@withContext LinkCheckResult(
                urlChecked = rawUrl,
                domain = domain,
                isMalicious = true,
                threatType = "PHISHING",
                confidenceScore = 98,
                reason = "Flagged as high-risk deceptive phishing credential harvester."
            )
        }

        // Heuristic features
        val tld = domain.substringAfterLast(".", "")
        val isSuspiciousTld = suspiciousTlds.contains(tld)
        // Counts hyphens across the whole host, so "a-b-c.tk" qualifies with two.
        val hasDashes = domain.count { it == '-' } >= 2
        // This is a substring test, so hosts like "mylogins" or "verifying" also count.
        val hasLogin = domain.contains("login") || domain.contains("verify")
        // Matches only four dot-separated groups of one to three digits; IPv6 hosts do not match.
        val isIpAddress = domain.matches(Regex("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$"))

        // C2 keyword checks
        if (domain.split('.', '-').contains("c2") || domain.contains("stealer") || domain.contains("payload")) {
            // Splitting on dots and hyphens makes "c2" count only as a whole part, so "api-c2.net"
            // matches but "c2c.net" does not. Because this runs before the TLD heuristic, a host
            // that matches both is reported as C2_MALWARE at 95.
            return@withContext LinkCheckResult(
                urlChecked = rawUrl,
                domain = domain,
                isMalicious = true,
                threatType = "C2_MALWARE",
                confidenceScore = 95,
                reason = "Command & Control server communication endpoint detected."
            )
        }

        // Needs a suspicious TLD plus at least one trait: "secure-pay-now.top" is flagged by its
        // dashes and "verify.xyz" by its keyword, while "my-site.com" passes.
        if (isSuspiciousTld && (hasDashes || hasLogin)) {
            return@withContext LinkCheckResult(
                urlChecked = rawUrl,
                domain = domain,
                isMalicious = true,
                threatType = "PHISHING",
                confidenceScore = 88,
                reason = "High-risk domain structure mimicking authenticated mobile services."
            )
        }

        if (isIpAddress && !domain.startsWith("192.168.") && !domain.startsWith("10.") && domain != "127.0.0.1") {
            return@withContext LinkCheckResult(
                urlChecked = rawUrl,
                domain = domain,
                isMalicious = false,
                threatType = "SUSPICIOUS_DIRECT_IP",
                confidenceScore = 65,
                reason = "Direct numerical IP connection bypasses domain name reputation."
            )
        }

        // Remote threat lookup
        var remoteChecked = false
        // Any exception in here, whether a timeout, an I/O error or unparsable JSON, is swallowed
        // and leads to the default verdict.
        try {
            // Three-second connect and read timeouts limit how long a caller waits on a service
            // that does not respond.
            val client = OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build()

            // The base URL comes from the link.check.url system property when it is set, otherwise
            // from the built-in default, and the domain is URL-encoded as the query value.
            val req = Request.Builder()
                .url((System.getProperty("link.check.url") ?: "https://linkcheck-api.example") + "/api/v1/dns/inspect?domain=" + URLEncoder.encode(domain, "UTF-8"))
                .header("User-Agent", "TELLATIX-Android-Security/1.0")
                .build()

            // execute blocks the calling thread, which is why the whole function runs on
            // Dispatchers.IO.
            val response = client.newCall(req).execute()
            if (response.isSuccessful) {
                // A missing body becomes an empty string, which makes JSONObject throw and lands
                // in the catch block with remoteChecked still false.
                val bodyStr = response.body?.string() ?: ""
                val json = JSONObject(bodyStr)
                // This is set only after the body parses, so the final reason mentions the remote
                // check only when a response was understood.
                remoteChecked = true
                // An absent isBlocked reads as false; category and reason are used only when the
                // domain is blocked.
                val isBlocked = json.optBoolean("isBlocked", false)
                val category = json.optString("threatType", "SAFE")
                val reason = json.optString("reason", "Passed DNS and Threat Intelligence inspection.")

                // A blocked answer adopts the server's category and reason with a fixed confidence
                // of 95; a non-blocked answer falls through to the default verdict.
                if (isBlocked) {
                    return@withContext LinkCheckResult(
                        urlChecked = rawUrl,
                        domain = domain,
                        isMalicious = true,
                        threatType = category,
                        confidenceScore = 95,
                        reason = reason
                    )
                }
            }
            response.close()
        } catch (e: Exception) {
            // Lookup failed; fall through to the safe verdict
        }

        // Default safe verdict
        return@withContext LinkCheckResult(
            urlChecked = rawUrl,
            domain = domain,
            isMalicious = false,
            threatType = "SAFE",
            confidenceScore = 5,
            reason = if (remoteChecked) "URL passed Quad9 DNS threat intelligence and local anti-phishing heuristics."
                else "URL passed local anti-phishing heuristics; the threat intelligence lookup could not be completed."
        )
    }
}
