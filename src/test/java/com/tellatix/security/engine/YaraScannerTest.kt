/*
 * Tests YaraScanner.scanApk on zips built by writeApk: which rule conditions fire, and how far
 * into an archive the scan reads. rule() defaults to an active, verified "any of them" rule, and
 * scan() runs the suspending call in runBlocking and maps each rule that fired to the strings it
 * matched. Rules that do not fire are absent from that map, so each test compares whole maps or
 * key sets.
 */
package com.tellatix.security.engine

import com.tellatix.security.data.entities.YaraRuleEntity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YaraScannerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Defaults describe a rule the scanner will use; status and verified are overridden to show
     * which rules are skipped.
     */
    private fun rule(id: String, strings: String, condition: String = "any of them", status: String = "ACTIVE", verified: Boolean = true) =
        YaraRuleEntity(id, "Rule $id", "", "HIGH", 80, strings, condition, status = status, isVerified = verified)

    /**
     * newFile() without a name picks a fresh file each time, so one test can build several APKs.
     */
    private fun apk(vararg entries: Pair<String, String>) = writeApk(tmp.newFile(), *entries)

    /** The rules that fire, each with the strings it matched. */
    private fun scan(apk: File, vararg rules: YaraRuleEntity) =
        runBlocking { YaraScanner().scanApk(apk, rules.toList()) }.associate { it.ruleId to it.matchedStrings }

    @Test
    fun conditionsDecideWhichRulesFire() {
        // Three whole strings, each bounded by NUL bytes.
        val apk = apk("classes.dex" to "\u0000alphaString\u0000betaString\u0000gammaString\u0000")
        val hits = scan(
            apk,
            rule("any", "alphaString,missingOne"),
            rule("anyNone", "missingOne,alphaStr"), // a rule string must be a whole extracted string
            rule("all", "alphaString, betaString", " ALL Of Them "),
            rule("allMissing", "alphaString,missingOne", "all of them"),
            rule("majority", "alphaString,betaString,missingOne", "2 of them"),
            rule("half", "alphaString,missingOne", "1 of them"), // other conditions need more than half
            rule("short", "abc,gammaString", "all of them"), // strings under 4 characters are dropped
            rule("inactive", "alphaString", status = "PENDING"),
            rule("unverified", "alphaString", verified = false)
        )
        // "short" matches with only gammaString, since "abc" is dropped from the rule, while
        // inactive and unverified rules never fire.
        assertEquals(
            mapOf(
                "any" to listOf("alphaString"), "all" to listOf("alphaString", "betaString"),
                "majority" to listOf("alphaString", "betaString"), "short" to listOf("gammaString")
            ),
            hits
        )
    }

    @Test
    fun scanStaysWithinItsLimits() {
        // only the first four dex or manifest entries are read; other entries are not
        val entries = apk(
            "AndroidManifest.xml" to "\u0000inManifest\u0000", "res/raw/notes.txt" to "\u0000inResource\u0000",
            "classes.dex" to "\u0000inDexOne\u0000", "classes2.dex" to "\u0000inDexTwo\u0000",
            "classes3.dex" to "\u0000inDexThree\u0000", "classes4.dex" to "\u0000inDexFour\u0000"
        )
        // Each rule is named after its one string, so the keys show which entries were read.
        val names = listOf("inManifest", "inResource", "inDexOne", "inDexTwo", "inDexThree", "inDexFour")
        assertEquals(
            setOf("inManifest", "inDexOne", "inDexTwo", "inDexThree"),
            scan(entries, *names.map { rule(it, it) }.toTypedArray()).keys
        )
        // no more than 2500 strings are collected
        val crowded = apk("classes.dex" to (0 until 2500).joinToString("\u0000") { "filler%05d".format(it) } + "\u0000lateString")
        assertEquals(setOf("early"), scan(crowded, rule("early", "filler00000"), rule("late", "lateString")).keys)
        // an entry is read up to 3 MB (and at most one more 64 KB chunk)
        val large = apk("classes.dex" to "\u0000nearString\u0000" + "\u0000".repeat(3 * 1024 * 1024 + 131072) + "farString")
        assertEquals(setOf("near"), scan(large, rule("near", "nearString"), rule("far", "farString")).keys)
        // a missing file or no rules give nothing
        assertEquals(emptyMap<String, List<String>>(), scan(File(tmp.root, "absent.apk"), rule("near", "nearString")))
        // An APK with no rules yields an empty map.
        assertEquals(emptyMap<String, List<String>>(), scan(large))
    }
}
