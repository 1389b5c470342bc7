/*
 * Calls the engine package's public entry points directly on the plain JVM: the mock antivirus
 * provider, YaraEngine over a synthetic APK, HeuristicsEngine, RiskEngine, PermissionAnalyzer and
 * YaraScanner's rule checksums. Helpers build YaraRuleEntity and YaraMatch values and an APK whose
 * classes.dex is a dex header followed by NUL-separated strings. summary() folds a RiskEvaluation
 * into one string, so the score, both verdicts and the malicious flag are checked in a single
 * assert. The risk tests trace how YARA severity weights, heuristic points times 0.6, the cap of
 * 95 and system-app suppression combine into the final evaluation.
 */
package com.tellatix.security.engine

import com.tellatix.security.data.entities.YaraRuleEntity
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Issue 8: the engine package's public calls, made as a caller would (plain JVM, no Android classes needed). */
class EngineCallsTest {
    /**
     * Each test gets a fresh directory that is deleted afterwards; newFile throws if the name
     * already exists, so apk() can be called only once per test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The EICAR antivirus test string, with the backslash and dollar signs escaped for Kotlin, so
     * the runtime text is the standard 68 characters.
     */
    private val eicar = "X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!\$H+H*"

    /**
     * stringsCsv is a comma-separated list; by default every string must be present (all of them)
     * and confidence is 80.
     */
    private fun rule(id: String, severity: String, strings: String, condition: String = "all of them", confidence: Int = 80) =
        YaraRuleEntity(id, "Rule $id", "test rule", severity, confidence, strings, condition)

    /**
     * The rule name is "Rule " plus the severity, which is why primaryThreatName reads "Rule
     * MEDIUM" further down.
     */
    private fun match(severity: String, confidence: Int = 70) =
        YaraMatch("Y-$severity", "Rule $severity", severity, confidence, "", emptyList())

    /** An APK whose classes.dex holds the given strings, NUL-separated as in a dex string table. */
    private fun apk(vararg strings: String): File =
        writeApk(tmp.newFile("app.apk"), "classes.dex" to "dex\n035\u0000" + strings.joinToString("\u0000") + "\u0000")

    /**
     * Score, ThreatVerdict, SecurityVerdict and malicious flag, space-separated, for example "95
     * CRITICAL HIGH_RISK true".
     */
    private fun RiskEvaluation.summary() = "$riskScore $verdict $securityVerdict $isMalicious"

    @Test
    fun mockEngineFindsTheEicarTestFile() = runBlocking {
        val engine: AntivirusEngineProvider = MockAntivirusEngineProvider()
        // The exact EICAR content in a file whose name contains eicar.
        val named = tmp.newFile("eicar.com").apply { writeText(eicar) }
        val bySize = tmp.newFile("download.bin").apply { writeText("\n$eicar\n") } // 70 bytes: read for its size
        // A name that contains eicar is not enough on clean content, and a missing file is
        // reported SAFE with scanSuccessful still true.
        val cleanNamed = tmp.newFile("eicar-notes.txt").apply { writeText("about the test file") }
        val other = tmp.newFile("notes.txt").apply { writeText("hello") }
        val results = listOf(engine.scanFile(named), engine.scanApk(bySize), engine.scanFile(cleanNamed), engine.scanApk(other),
            engine.scanFile(File(tmp.root, "missing-eicar.com")))
        assertEquals(listOf("MALICIOUS", "MALICIOUS", "SAFE", "SAFE", "SAFE"), results.map { it.verdict.name })
        assertEquals("EICAR-Standard-Antivirus-Test-File", results[0].threatName)
        assertTrue(results.all { it.scanSuccessful })

        // Uppercase hex of the EICAR bytes' digest, so checkHash has to accept uppercase input to
        // report the test hash.
        val sha = MessageDigest.getInstance("SHA-256").digest(eicar.toByteArray()).joinToString("") { "%02X".format(it) }
        engine.checkHash(sha).let { assertEquals(listOf<Any?>(true, "Test.EICAR", 100), listOf(it.isMalicious, it.threatName, it.confidence)) }
        engine.checkHash("0".repeat(64)).let { assertEquals(listOf<Any?>(false, null, 0), listOf(it.isMalicious, it.threatName, it.confidence)) }

        // An uppercase scheme and host still match, and both this subdomain and the bare domain on
        // the next line are flagged.
        engine.checkUrl("HTTP://MALWARE.WICAR.ORG/data/eicar.com").let { assertEquals(true to "TEST_MALWARE_HOST", it.isPhishing to it.threatCategory) }
        assertTrue(engine.checkUrl("https://wicar.org/test-malware.html").isPhishing)
        engine.checkUrl("https://example.com/").let { assertEquals(false to null, it.isPhishing to it.threatCategory) }
    }

    @Test
    fun riskEngineScoresYaraMatchesAndHeuristicFindingsOfAnApk() {
        // The dex holds three strings: the overlay class, the hidden SMS call and the HTTP client.
        val apk = apk("com.evil.overlay.Inject", "sendTextMessageHidden", "okhttp3.OkHttpClient")
        // R1 has both strings; R2 lacks one; R3 needs any; R4 finds two of three; R5 finds only
        // one of three, so it stays silent.
        val matches = YaraEngine().evaluateApk(apk, listOf(
            rule("R1", "CRITICAL", "com.evil.overlay.Inject, sendTextMessageHidden", confidence = 92),
            rule("R2", "HIGH", "com.ads.clicker.Main,sendTextMessageHidden"), // all of them: one missing
            rule("R3", "MEDIUM", "com.ads.clicker.Main,sendTextMessageHidden", "any of them"),
            rule("R4", "LOW", "okhttp3.OkHttpClient,sendTextMessageHidden,com.ads.clicker.Main", "2 of them"), // majority
            rule("R5", "LOW", "okhttp3.OkHttpClient,com.ads.clicker.Main,com.ads.tracker.Sync", "2 of them")
        ))
        // Matches come back in rule order, and the rules that do not fire are left out.
        assertEquals(listOf("R1", "R3", "R4"), matches.map { it.ruleId })
        // R3 lists only the strings it found, not every string of the rule.
        assertEquals(listOf("sendTextMessageHidden"), matches[1].matchedStrings)
        // A missing APK gives an empty list rather than an exception.
        assertEquals(emptyList<YaraMatch>(), YaraEngine().evaluateApk(File(tmp.root, "gone.apk"), listOf(rule("R1", "LOW", "x"))))

        // Accessibility plus overlay on a current target SDK, installed from Play, gives the ATS
        // synergy finding and nothing else.
        val findings = HeuristicsEngine.evaluate("com.example.reader", 33,
            listOf("android.permission.BIND_ACCESSIBILITY_SERVICE", "android.permission.SYSTEM_ALERT_WINDOW"), "com.android.vending")
        assertEquals(listOf("HEUR_001_ATS_SYNERGY"), findings.map { it.indicatorId })

        val eval = RiskEngine.calculate(RiskEngine.RiskInput(yaraMatches = matches, heuristicFindings = findings))
        // max YARA 85 (CRITICAL) + 45 * 0.6 = 112, capped at 95.
        assertEquals("95 CRITICAL HIGH_RISK true", eval.summary())
        // Confidence 92 and the threat name and family come from R1, the CRITICAL match, which is
        // also first in the list.
        assertEquals(listOf<Any?>(92, "Rule R1", "CRITICAL"), listOf(eval.confidenceScore, eval.primaryThreatName, eval.threatFamily))
        assertEquals("Critical security indicators identified. High probability of malicious intent.", eval.explanation)
        // Evidence lists the YARA matches in order, then each heuristic finding by its title.
        assertEquals(listOf("YARA Signature Match: Rule R1 (CRITICAL)", "YARA Signature Match: Rule R3 (MEDIUM)",
            "YARA Signature Match: Rule R4 (LOW)", "Heuristic Indicator: Automated Transfer / Overlay Injection Risk"), eval.evidenceList)
    }

    @Test
    fun heuristicsFireOnTheirOwnConditions() {
        // A system-like name, target 26 and no installer, with RECEIVE_SMS requested twice.
        val all = HeuristicsEngine.evaluate("com.sec.android.update.helper", 26, listOf(
            "android.permission.BIND_ACCESSIBILITY_SERVICE", "android.permission.SYSTEM_ALERT_WINDOW", "android.permission.RECEIVE_SMS",
            "android.permission.REQUEST_INSTALL_PACKAGES", "android.permission.INTERNET", "android.permission.RECEIVE_SMS"), null)
        // Six findings from seven permissions: the duplicate adds none. By the other tests, 40 is
        // the system-like name, 20 the old SDK and 15 the missing installer, so 45, 35 and 25 come
        // from the permission combinations.
        assertEquals(listOf(45, 35, 25, 40, 20, 15), all.map { it.riskPoints })
        // READ_SMS without overlay, INTERNET without install, SDK 0 (unknown) and a trusted installer: nothing.
        assertEquals(emptyList<HeuristicFinding>(), HeuristicsEngine.evaluate("com.example.clean", 0,
            listOf("android.permission.READ_SMS", "android.permission.INTERNET"), "com.google.android.feedback"))
    }

    @Test
    fun riskEngineHashMatchAndYaraSeverities() {
        // A hash match alone gives 98, and its confidence, name and family pass straight into the
        // evaluation.
        val hash = RiskEngine.calculate(RiskEngine.RiskInput(isHashMatched = true, hashThreatName = "Trojan.FluBot", hashThreatFamily = "FluBot", hashConfidence = 99))
        assertEquals("98 CRITICAL MALICIOUS true", hash.summary())
        assertEquals(listOf<Any?>(99, "Trojan.FluBot", "FluBot", "Known Malicious SHA-256 Hash Match (FluBot)"),
            listOf(hash.confidenceScore, hash.primaryThreatName, hash.threatFamily, hash.evidenceList.single()))
        // Heuristics cap even a hash match at 95; the verdict stays MALICIOUS.
        val capped = RiskEngine.calculate(RiskEngine.RiskInput(isHashMatched = true, heuristicFindings = HeuristicsEngine.evaluate("a.b", 33, emptyList(), null)))
        assertEquals("95 CRITICAL MALICIOUS true", capped.summary())

        fun yara(vararg m: YaraMatch) = RiskEngine.calculate(RiskEngine.RiskInput(yaraMatches = m.toList()))
        // Single matches score their severity's weight: HIGH 65, MEDIUM 45.
        assertEquals("65 HIGH_RISK SUSPICIOUS true", yara(match("HIGH")).summary())
        assertEquals("45 SUSPICIOUS LOW_RISK false", yara(match("MEDIUM")).summary())
        // A lowercase severity with confidence 40 scores 25, the LOW weight, not CRITICAL's 85.
        assertEquals("25 LOW_RISK LOW_RISK false", yara(match("critical", confidence = 40)).summary())
        // The strongest severity sets the score to 85, confidence is the highest of the two (80),
        // and the primary name is the first match's.
        yara(match("MEDIUM", 60), match("CRITICAL", 80)).let {
            assertEquals("85 VERY_HIGH_RISK HIGH_RISK true", it.summary())
            assertEquals(80 to "Rule MEDIUM", it.confidenceScore to it.primaryThreatName)
        }
        // With no evidence at all, the score is 0 and confidence defaults to 50.
        RiskEngine.calculate(RiskEngine.RiskInput()).let {
            assertEquals("0 SAFE SAFE false", it.summary())
            assertEquals(50 to "No security threats or suspicious indicators found.", it.confidenceScore to it.explanation)
        }
    }

    @Test
    fun riskEngineWeightsHeuristicsAndSuppressesSystemApps() {
        // 35 points times 0.6 gives 21.
        val legacySideloaded = HeuristicsEngine.evaluate("com.example.old", 26, emptyList(), null) // 20 + 15
        assertEquals("21 LOW_RISK LOW_RISK false", RiskEngine.calculate(RiskEngine.RiskInput(heuristicFindings = legacySideloaded)).summary())

        val heavy = HeuristicsEngine.evaluate("com.android.system.service", 26, listOf(
            "android.permission.BIND_ACCESSIBILITY_SERVICE", "android.permission.SYSTEM_ALERT_WINDOW", "android.permission.READ_SMS"), null)
        // (40 + 20 + 15 + 45 + 35) * 0.6 = 93
        assertEquals("93 VERY_HIGH_RISK HIGH_RISK true", RiskEngine.calculate(RiskEngine.RiskInput(heuristicFindings = heavy)).summary())
        // A system app's heuristic score is suppressed to 15 and SAFE, and a note is appended to
        // the evidence.
        RiskEngine.calculate(RiskEngine.RiskInput(heuristicFindings = heavy, isSystemApp = true)).let {
            assertEquals("15 SAFE SAFE false", it.summary())
            assertEquals("System-Signed Package (Risk Suppressed)", it.evidenceList.last())
        }
        // A YARA match lifts the suppression: 25 + 93, capped.
        assertEquals("95 CRITICAL HIGH_RISK true",
            RiskEngine.calculate(RiskEngine.RiskInput(yaraMatches = listOf(match("LOW")), heuristicFindings = heavy, isSystemApp = true)).summary())
    }

    @Test
    fun permissionAnalyzerRatesListedPermissionsAndKeepsOrder() {
        // CAMERA appears twice, to show that duplicates are kept.
        val perms = listOf("BIND_ACCESSIBILITY_SERVICE", "SYSTEM_ALERT_WINDOW", "RECEIVE_SMS", "READ_SMS", "READ_CONTACTS",
            "ACCESS_FINE_LOCATION", "RECORD_AUDIO", "CAMERA", "REQUEST_INSTALL_PACKAGES", "INTERNET", "CAMERA").map { "android.permission.$it" }
        val all = PermissionAnalyzer.analyzeAll(perms)
        // One explanation per input, duplicates included, in input order.
        assertEquals(perms, all.map { it.permission })
        assertEquals("CRITICAL HIGH HIGH HIGH MODERATE MODERATE HIGH MODERATE HIGH SAFE MODERATE", all.joinToString(" ") { it.risk.name })
        // INTERNET, at index 9, is not in the table, so it gets SAFE, its short name and the
        // generic description.
        assertEquals("INTERNET" to "Standard Android application permission.", all[9].friendlyName to all[9].description)
        // Lookup is exact, so another spelling is an unlisted (SAFE) permission.
        assertEquals(PermissionRisk.SAFE, PermissionAnalyzer.explain("android.permission.camera").risk)
        // No permissions give no explanations.
        assertEquals(emptyList<PermissionExplanation>(), PermissionAnalyzer.analyzeAll(emptyList()))
    }

    @Test
    fun yaraRuleIntegrity() {
        val scanner = YaraScanner()
        // The checksum covers the id, the strings and the condition, and comes back as lowercase
        // hex.
        val sum = scanner.computeRuleChecksum("r1", "abc,def", "any of them")
        assertEquals("df353e57b32f6e2eda87e6b324973bc2264c029098966ce09eaa95cb79f3c2ca", sum)
        // The stored checksum is uppercase, so the check must compare without regard to case for
        // the signed rule to pass.
        val signed = rule("r1", "HIGH", "abc,def", "any of them").copy(checksumSha256 = sum.uppercase())
        // In order: an empty checksum passes, the signed rule passes, edited strings fail, a blank
        // id fails even unsigned, and empty strings fail even unsigned.
        assertEquals(
            listOf(true, true, false, false, false),
            listOf(
                scanner.validateRuleIntegrity(signed.copy(checksumSha256 = "")),
                scanner.validateRuleIntegrity(signed),
                scanner.validateRuleIntegrity(signed.copy(stringsCsv = "abc,deg")),
                scanner.validateRuleIntegrity(signed.copy(ruleId = " ", checksumSha256 = "")),
                scanner.validateRuleIntegrity(signed.copy(stringsCsv = "", checksumSha256 = ""))
            )
        )
    }
}
