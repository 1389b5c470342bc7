/*
 * Tests two URL checkers: BrowserLinkProtection.inspectUrl, which applies local rules and then
 * queries a link-check API at the address in the link.check.url property, and
 * PhishingDetectionEngine.evaluateUrl, which matches database threat data and then scores
 * heuristics. inspect() and the local eval helpers fold each result into a string or pair, so one
 * assert covers domain, flag, type and confidence. The database tests wait for seeding before
 * inserting rows, and the database is reset after each test.
 */
package com.tellatix.security.features

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.tellatix.security.StandIn
import com.tellatix.security.TestSupport
import com.tellatix.security.data.TellatixDatabase
import com.tellatix.security.data.entities.ThreatUrlEntity
import com.tellatix.security.engine.PhishingDetectionEngine
import com.tellatix.security.engine.PhishingVerdict
import com.tellatix.security.engine.PhishingVerdict.PHISHING
import com.tellatix.security.engine.PhishingVerdict.SAFE
import com.tellatix.security.engine.PhishingVerdict.SUSPICIOUS
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 7, job 5: BrowserLinkProtection.inspectUrl and PhishingDetectionEngine.evaluateUrl. */
@RunWith(RobolectricTestRunner::class)
class LinkChecksTest {
    /**
     * Runs once per test instance, before any test method, so StandIn.up() is in place before the
     * first inspectUrl call.
     */
    init { StandIn.up() }

    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = TestSupport.resetDatabase()

    /**
     * Domain, malicious flag, threat type and confidence, space-separated.
     */
    private fun inspect(url: String) = runBlocking { BrowserLinkProtection(context).inspectUrl(url) }
        .let { "${it.domain} ${it.isMalicious} ${it.threatType} ${it.confidenceScore}" }

    @Test
    fun inspectUrlFlagsLocalRulesAndTheLinkCheckApi() {
        // Known phishing domain, exactly and as a parent.
        assertEquals("bank-verify-security-login.xyz true PHISHING 98", inspect("https://bank-verify-security-login.xyz/x"))
        // A bare host is accepted, and a subdomain inherits its parent's listing.
        assertEquals("m.free-giftcard-claim-now.vip true PHISHING 98", inspect("m.free-giftcard-claim-now.vip"))
        // A listed C2 domain gets its own type and confidence 95.
        assertEquals("cdn.stealer-panel.net true C2_MALWARE 95", inspect("http://cdn.stealer-panel.net/gate"))
        // A suspicious TLD needs two dashes or a login word; alone it goes on to the API.
        assertEquals("my-cool-shop.top true PHISHING 88", inspect("my-cool-shop.top"))
        // The host is lowercased before the checks.
        assertEquals("weblogin.tk true PHISHING 88", inspect("https://WebLogin.tk"))
        // Neither two dashes nor a login word, so the API decides, and it returns SAFE with
        // confidence 5.
        assertEquals("shop.top false SAFE 5", inspect("shop.top"))
        // A public IP is suspicious but not malicious; private ones go on to the API.
        assertEquals("8.8.4.4 false SUSPICIOUS_DIRECT_IP 65", inspect("http://8.8.4.4/a"))
        assertEquals("192.168.1.20 false SAFE 5", inspect("192.168.1.20"))
        // The link-check API blocks a listed domain and its subdomains.
        assertEquals("pay.wallet-refund-center.com true PHISHING 95", inspect("https://pay.wallet-refund-center.com/claim"))
        // The threat type and reason text come from the API's answer for this domain.
        val apk = runBlocking { BrowserLinkProtection(context).inspectUrl("free-apk-hub.net") }
        assertEquals("MALWARE_DISTRIBUTION: Distributes trojanised APKs of popular apps.", "${apk.threatType}: ${apk.reason}")
        assertEquals("example.org false SAFE 5", inspect("https://example.org/news"))
    }

    @Test
    fun inspectUrlIsSafeWhenTheApiCannotBeReached() {
        // The endpoint is saved and restored in finally, so later tests use the original address.
        val url = System.getProperty("link.check.url")
        // Nothing listens on port 1 of the loopback address, so the request fails and the result
        // falls back to SAFE 5.
        System.setProperty("link.check.url", "http://127.0.0.1:1")
        try {
            assertEquals("wallet-refund-center.com false SAFE 5", inspect("wallet-refund-center.com"))
        } finally {
            System.setProperty("link.check.url", url)
        }
    }

    @Test
    fun evaluateUrlMatchesThreatIntelFromTheDatabase() = runBlocking {
        val db = TellatixDatabase.getInstance(context)
        // Seeded URLs and domains must be present before the lookups below.
        TestSupport.awaitSeed(db)
        // An inactive row for a URL that is otherwise harmless.
        db.threatUrlDao().insertAll(listOf(ThreatUrlEntity("https://shop.example.com/old", "shop.example.com", "PHISHING", "HIGH",
            description = "retired", isActive = false)))
        val engine = PhishingDetectionEngine(db)
        // Verdict, confidence and risk score, space-separated.
        fun eval(url: String) = runBlocking { engine.evaluateUrl(url) }.let { "${it.verdict} ${it.confidence} ${it.riskScore}" }

        // Seeded URLs: a credential harvester is PHISHING, any other type MALICIOUS.
        assertEquals("PHISHING 98 98", eval("https://gcash-verify-auth-pin.top/login.php"))
        assertEquals("MALICIOUS 99 98", eval("https://flubot-delivery-service.xyz/track/parcel.apk"))
        // Seeded domains, exactly and inherited by a subdomain.
        assertEquals("PHISHING 95 95", eval("https://secure-bank-login-auth.com/"))
        assertEquals("MALICIOUS 99 95", eval("http://cdn.c2-anatsa-stealer.top/gate"))
        // A host with an underscore, which java.net.URI does not take as a host, is matched all the same.
        assertEquals("MALICIOUS 99 95", eval("http://mail_gate.c2-anatsa-stealer.top/gate"))
        // An inactive URL row is passed over: heuristics only (clean).
        assertEquals("SAFE 40 0", eval("https://shop.example.com/old"))
    }

    @Test
    fun evaluateUrlHeuristicsAndVerdictThresholds() = runBlocking {
        // Built without a database, so only the heuristics run.
        val engine = PhishingDetectionEngine()
        fun eval(url: String) = runBlocking { engine.evaluateUrl(url) }
        fun score(url: String) = eval(url).let { it.verdict to it.riskScore }

        // Each heuristic alone (a raw IP also has four segments: 35 + 25); any hit under 40 is SUSPICIOUS too.
        assertEquals(SUSPICIOUS to 60, score("http://45.12.7.9:8080/x"))
        // A punycode host scores 40.
        assertEquals(SUSPICIOUS to 40, score("https://xn--pypal-4ve.com"))
        assertEquals(SUSPICIOUS to 25, score("https://a.b.example.com"))
        // A brand name on a domain the brand does not own scores 45.
        assertEquals(SUSPICIOUS to 45, score("https://gcash.example.net"))
        // A suspicious TLD alone scores 20.
        assertEquals(SUSPICIOUS to 20, score("https://shop.buzz"))
        // Two login keywords in the path score 20.
        assertEquals(SUSPICIOUS to 20, score("https://example.net/login/verify"))
        // The .APK extension is matched regardless of case and scores 25.
        assertEquals(SUSPICIOUS to 25, score("https://example.net/app.APK"))
        // The brand's own domain and subdomains are exempt; one keyword is not enough.
        assertEquals(SAFE to 0, score("https://www.paypal.com/signin"))
        assertEquals(SAFE to 0, score("https://accounts.google.com"))
        // Brand + TLD + keywords = 85: PHISHING; everything together is capped at 100.
        assertEquals(PHISHING to 85, score("http://paypal.secure-pay.top/verify"))
        // The heuristics add up to more than 100 and are capped; there is one evidence entry per
        // heuristic that fired, six here.
        eval("https://xn--paypal-login.secure.verify.xyz/x.apk").let {
            assertEquals(listOf<Any>(PHISHING, 100, 95, 6), listOf(it.verdict, it.riskScore, it.confidence, it.evidence.size))
        }
        // Whitespace alone gives UNKNOWN with confidence 0.
        eval("   ").let { assertEquals(PhishingVerdict.UNKNOWN to 0, it.verdict to it.confidence) }
    }
}
