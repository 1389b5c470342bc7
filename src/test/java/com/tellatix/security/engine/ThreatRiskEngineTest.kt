/*
 * Tests ThreatRiskEngine.evaluate through a RiskEvidencePackage built by eval(), whose defaults
 * are no evidence and an installer that is neither Play nor missing, so no install-source
 * adjustment applies unless a test asks for one. meta() turns its varargs into indicators of those
 * weights and adds `sensitive` placeholder permissions, and assertScore checks severityScore and
 * verdict together. The cases trace the hash override, strongest-severity YARA weighting, five
 * points per indicator weight capped at 90, the footprint bonus of 15, domain verdicts, the system
 * clamp and the installer adjustments.
 */
package com.tellatix.security.engine

import com.tellatix.security.data.entities.ThreatHashEntity
import com.tellatix.security.engine.SecurityVerdict.HIGH_RISK
import com.tellatix.security.engine.SecurityVerdict.LOW_RISK
import com.tellatix.security.engine.SecurityVerdict.MALICIOUS
import com.tellatix.security.engine.SecurityVerdict.SAFE
import com.tellatix.security.engine.SecurityVerdict.SUSPICIOUS
import com.tellatix.security.engine.SecurityVerdict.UNKNOWN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThreatRiskEngineTest {
    private val store = "com.example.store" // neither Play nor a sideload: no source adjustment
    private val play = "com.android.vending"

    /**
     * Hash "ab" in family "Fam" with title "Known"; benign marks a hash known to be harmless.
     */
    private fun hash(benign: Boolean = false, confidence: Int = 80) =
        ThreatHashEntity("ab", null, "Fam", "CRITICAL", "Known", "", confidence, benign)

    private fun yara(severity: String, confidence: Int = 60) =
        YaraScanMatch("id$severity", "Rule$severity", severity, confidence, "", listOf("s"), 1)

    /**
     * Positional ApkMetadata: each weight becomes an ApkIndicator with id "r<weight>", and
     * `sensitive` gives that many permission names.
     */
    private fun meta(vararg weights: Int, sensitive: Int = 0) = ApkMetadata(
        "p", "a", "1", 1, 21, 34, false, emptyList(), List(sensitive) { "perm$it" }, 0, 0, 0, 0,
        emptyList(), emptyList(), null, false, weights.map { ApkIndicator("r$it", "t", "d", it, IndicatorCategory.BEHAVIOR) }
    )

    private fun domain(verdict: PhishingVerdict) = PhishingEvaluation("u", "evil.xyz", verdict, 90, 95, listOf("e"))

    private fun eval(
        hashMatch: ThreatHashEntity? = null, yara: List<YaraScanMatch> = emptyList(), meta: ApkMetadata? = null,
        domains: List<PhishingEvaluation> = emptyList(), system: Boolean = false, installer: String? = store
    ) = ThreatRiskEngine.evaluate(RiskEvidencePackage("", hashMatch, yara, meta, domains, system, installerPackage = installer))

    private fun assertScore(score: Int, verdict: SecurityVerdict, report: ThreatVerdictReport) {
        assertEquals(score, report.severityScore)
        assertEquals(verdict, report.verdict)
    }

    @Test
    fun hashMatchOverridesEverythingUnlessBenign() {
        // A hash match gives 100 and MALICIOUS despite the YARA match, the system flag and the
        // Play installer.
        val r = eval(hash(), listOf(yara("LOW")), meta(8), system = true, installer = play)
        assertScore(100, MALICIOUS, r)
        assertTrue(r.isHardOverride)
        assertEquals(listOf(95, "Known", "Fam"), listOf(r.confidence, r.primaryThreatTitle, r.threatCategory))
        // Confidence is at least 95, and a higher hash confidence such as 99 is kept.
        assertEquals(99, eval(hash(confidence = 99)).confidence)
        // A benign hash is no override: with empty metadata the score is 0 and the verdict SAFE,
        // not UNKNOWN.
        val benign = eval(hash(benign = true), meta = meta())
        assertScore(0, SAFE, benign)
        assertFalse(benign.isHardOverride)
    }

    @Test
    fun strongestYaraSeverityWeighsNotTheSum() {
        // An unrecognised severity such as "odd" is weighted like LOW, at 25.
        mapOf("CRITICAL" to 85, "HIGH" to 65, "MEDIUM" to 45, "LOW" to 25, "odd" to 25).forEach { (severity, weight) ->
            assertEquals(severity, weight, eval(yara = listOf(yara(severity))).severityScore)
        }
        // The CRITICAL match sets 85 and the highest confidence is 96, but title and category come
        // from the first match, MEDIUM.
        val r = eval(yara = listOf(yara("MEDIUM", 70), yara("CRITICAL", 96), yara("HIGH", 40)))
        assertScore(85, HIGH_RISK, r)
        assertEquals(listOf(96, "RuleMEDIUM", "MEDIUM", false), listOf(r.confidence, r.primaryThreatTitle, r.threatCategory, r.isHardOverride))
        // 65 is SUSPICIOUS while 85 is HIGH_RISK.
        assertScore(65, SUSPICIOUS, eval(yara = listOf(yara("HIGH"))))
    }

    @Test
    fun indicatorsAddFiveTimesTheirWeightUpTo90ThenTheFootprintAdds15() {
        // (3 + 4) × 5 = 35.
        assertScore(35, LOW_RISK, eval(meta = meta(3, 4)))
        // MEDIUM's 45 plus the 35 from the indicators gives 80.
        assertScore(80, HIGH_RISK, eval(yara = listOf(yara("MEDIUM")), meta = meta(3, 4)))
        // (8 + 8 + 7) × 5 = 115, capped at 90.
        assertScore(90, HIGH_RISK, eval(meta = meta(8, 8, 7)))
        // The 15-point footprint bonus is added after the cap, giving 105.
        assertScore(105, HIGH_RISK, eval(meta = meta(8, 8, 7, sensitive = 4)))
        assertScore(0, SAFE, eval(meta = meta(sensitive = 3)))
        // Three sensitive permissions add nothing and four add 15.
        assertScore(15, SAFE, eval(meta = meta(sensitive = 4)))
        assertScore(0, UNKNOWN, eval()) // nothing read at all
    }

    @Test
    fun threatDomainsSystemClampAndInstallSource() {
        // meta(2) alone would be worth 10, yet the result is 85, the same as the domain alone on
        // the next line.
        assertScore(85, HIGH_RISK, eval(meta = meta(2), domains = listOf(domain(PhishingVerdict.PHISHING))))
        assertScore(85, HIGH_RISK, eval(domains = listOf(domain(PhishingVerdict.MALICIOUS))))
        // A merely suspicious domain adds nothing, and with no metadata the verdict stays UNKNOWN.
        assertScore(0, UNKNOWN, eval(domains = listOf(domain(PhishingVerdict.SUSPICIOUS))))
        // a system app's heuristics are clamped to 10, unless YARA matched; it is never a sideload
        assertScore(10, SAFE, eval(meta = meta(8, 8, sensitive = 4), system = true, installer = null))
        assertScore(65, SUSPICIOUS, eval(yara = listOf(yara("HIGH")), system = true, installer = null))
        // Play takes 10 off (not below 0); no installer adds 5
        assertScore(40, LOW_RISK, eval(meta = meta(10), installer = play))
        // An installer name that extends the Play package counts as Play too: 5 − 10 is clamped to
        // 0.
        assertScore(0, SAFE, eval(meta = meta(1), installer = "$play.beta"))
        // 50 + 5 = 55.
        assertScore(55, SUSPICIOUS, eval(meta = meta(10), installer = null))
    }
}
