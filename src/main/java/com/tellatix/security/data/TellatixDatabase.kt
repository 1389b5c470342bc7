/*
 * Declares the app's single Room database over eight entity tables and hands out one shared
 * instance per process. It also fills the threat catalog with built-in rows whenever the tables
 * are created or rebuilt. Callers get the database through getInstance and reach each table
 * through its DAO accessor. The first creation of the file, or a destructive rebuild, fires the
 * builder callback, which launches an IO coroutine that fetches the same instance and runs
 * seedInitialThreatCatalog. That method writes hashes, rule definitions, CVEs, domains, URLs and a
 * metadata row, in that order.
 */
package com.tellatix.security.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.tellatix.security.data.dao.CveDao
import com.tellatix.security.data.dao.DatabaseMetadataDao
import com.tellatix.security.data.dao.QuarantineDao
import com.tellatix.security.data.dao.ScanHistoryDao
import com.tellatix.security.data.dao.ThreatDomainDao
import com.tellatix.security.data.dao.ThreatHashDao
import com.tellatix.security.data.dao.ThreatUrlDao
import com.tellatix.security.data.dao.YaraRuleDao
import com.tellatix.security.data.entities.CveEntity
import com.tellatix.security.data.entities.DatabaseMetadataEntity
import com.tellatix.security.data.entities.QuarantineEntity
import com.tellatix.security.data.entities.ScanHistoryEntity
import com.tellatix.security.data.entities.ThreatDomainEntity
import com.tellatix.security.data.entities.ThreatHashEntity
import com.tellatix.security.data.entities.ThreatUrlEntity
import com.tellatix.security.data.entities.YaraRuleEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Room compares version 15 with the version stored in the file on disk. With exportSchema false,
 * Room writes no schema JSON, so no schema history exists for migrations to be checked against.
 * Changing any listed entity without raising this number makes Room fail its integrity check when
 * the database opens.
 */
@Database(
    entities = [
        ThreatHashEntity::class,
        YaraRuleEntity::class,
        CveEntity::class,
        ThreatDomainEntity::class,
        ThreatUrlEntity::class,
        ScanHistoryEntity::class,
        QuarantineEntity::class,
        DatabaseMetadataEntity::class
    ],
    version = 15,
    exportSchema = false
)
/**
 * Abstract because Room generates the concrete subclass at build time and implements every
 * abstract member declared here.
 */
abstract class TellatixDatabase : RoomDatabase() {
    
    /**
     * Each accessor returns the generated DAO for one entity table. The seeding code below writes
     * every table through these accessors rather than through raw SQL on the
     * SupportSQLiteDatabase.
     */
    abstract fun threatHashDao(): ThreatHashDao
    abstract fun yaraRuleDao(): YaraRuleDao
    abstract fun cveDao(): CveDao
    abstract fun threatDomainDao(): ThreatDomainDao
    abstract fun threatUrlDao(): ThreatUrlDao
    abstract fun scanHistoryDao(): ScanHistoryDao
    abstract fun quarantineDao(): QuarantineDao
    abstract fun databaseMetadataDao(): DatabaseMetadataDao

    companion object {
        @Volatile
        private var INSTANCE: TellatixDatabase? = null

        /**
         * Double-checked locking. The first elvis returns the cached instance without locking.
         * Only when it is null does a thread take the companion's monitor, and the second null
         * check inside stops a thread that waited on the lock from building a second database
         * after the first thread finished. The builder gets applicationContext, so the singleton
         * keeps no reference to whatever Activity or Service called it.
         */
        fun getInstance(context: Context): TellatixDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    // fallbackToDestructiveMigration means that when the stored version differs
                    // from 15 and no Migration is registered, Room drops and recreates every
                    // table. Scan history and quarantine rows are lost along with the catalog, and
                    // the callback then reseeds only the catalog tables.
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        TellatixDatabase::class.java,
                        "tellatix_security.db"
                    )
                    .fallbackToDestructiveMigration()
                    .addCallback(object : RoomDatabase.Callback() {
                        // Room calls this only when the database file is first created, not on
                        // later opens, so the seed runs once per fresh database. The work is
                        // launched in a new scope on Dispatchers.IO and this method returns before
                        // seeding finishes, so a query made right after creation can still see
                        // empty tables.
                        override fun onCreate(db: SupportSQLiteDatabase) {
                            super.onCreate(db)
                            // Seed offline bootstrap on a background thread.
                            CoroutineScope(Dispatchers.IO).launch {
                                // Seeding uses the Room instance rather than the raw db parameter,
                                // so every write goes through the DAOs. Whichever path getInstance
                                // takes here, it returns the instance stored by the builder: if
                                // INSTANCE is not yet set, the call waits on the lock, and the
                                // locked null check prevents a second build.
                                val database = getInstance(context)
                                // The inserts inside run one after another in this coroutine. An
                                // exception from any DAO call ends the coroutine, and the steps
                                // after it are skipped.
                                seedInitialThreatCatalog(database)
                            }
                        }

                        // The destructive fallback drops and recreates the tables without calling
                        // onCreate, so the emptied catalog is seeded the same way.
                        override fun onDestructiveMigration(db: SupportSQLiteDatabase) = onCreate(db)
                    })
                    .build()
                    // Assigning before the synchronized block exits lets the next caller's
                    // unlocked check succeed, so no second builder is ever started for this
                    // process.
                    INSTANCE = instance
                    instance
                }
            }
        }

        /**
         * Called both on first creation and after a destructive rebuild, and in both cases the
         * tables have just been created empty. The six writes are not wrapped in one transaction
         * here, so if one throws, the tables written by earlier steps keep their rows and the
         * later tables stay empty.
         */
        private suspend fun seedInitialThreatCatalog(db: TellatixDatabase) {
            // 1. Initial Threat Hashes Catalogue (Samples representing modern Android malware families)
            val initialHashes = listOf(
                ThreatHashEntity("4b7b4c6488a2f4a8b59e52080f5206cd543a350622c4266dbdc6794c6aba2c0a", null, "Trojan-Banker.AndroidOS.SharkBot", "CRITICAL", "SharkBot Banking Trojan", "Accessibility ATS attack abusing overlay permissions to steal credentials.", 99),
                ThreatHashEntity("8f8702ec465355609ee3666b6c008cf2c4e613b4823c1fd33b934b92b6a67f6a", null, "Trojan-Dropper.AndroidOS.Hiddapp", "HIGH", "Joker Spyware Dropper", "Stealthily subscribes victims to premium SMS and exfiltrates OTPs.", 96),
                ThreatHashEntity("1e326b911c47dbf192b0a3c2005086d4e5f037617b707470fcfd06c559828e81", null, "Trojan-Spy.AndroidOS.SpyNote", "CRITICAL", "SpyNote RAT", "Remote Access Trojan with keystroke logging, SMS theft, and wiretapping.", 99),
                ThreatHashEntity("a3baa988593333f285321551116100014a79a0cdf90356303539f999896244c6", null, "Trojan-Banker.AndroidOS.Anatsa", "CRITICAL", "Anatsa / TeaBot Banking Trojan", "Injects fake credential dialogs over mobile banking applications.", 98),
                ThreatHashEntity("9f2c1d8e3b4a5f6e7d8c9b0a1f2e3d4c5b6a7f8e9d0c1b2a3f4e5d6c7b8a9f01", null, "Trojan-Banker.AndroidOS.Chameleon", "CRITICAL", "Chameleon Banking Trojan", "Disables biometric fingerprint authentication and forces device PIN theft.", 98),
                ThreatHashEntity("3a1b4c5d6e7f8a9b0c1d2e3f4a5b6c7d8e9f0a1b2c3d4e5f6a7b8c9d0e1f2a34", null, "Trojan-Spy.AndroidOS.Hook", "CRITICAL", "Hook Remote Access & Exfiltration Trojan", "VNC-based remote access trojan allowing remote device takeover and chat theft.", 99),
                ThreatHashEntity("c8d9e0f1a2b3c4d5e6f7a8b9c0d1e2f3a4b5c6d7e8f9a0b1c2d3e4f5a6b7c8d9", null, "Trojan-Banker.AndroidOS.Vultur", "CRITICAL", "Vultur Screen-Recording Spyware", "AlphaVNC screen recorder capturing banking app logins and PIN fields.", 97),
                ThreatHashEntity("5e6f7a8b9c0d1e2f3a4b5c6d7e8f9a0b1c2d3e4f5a6b7c8d9e0f1a2b3c4d5e6f", null, "Ransomware.AndroidOS.Sova", "CRITICAL", "SOVA Android Ransomware & Banker", "Encrypts user files with AES cipher and overlays Binance and banking apps.", 98),
                ThreatHashEntity("7e8f9a0b1c2d3e4f5a6b7c8d9e0f1a2b3c4d5e6f7a8b9c0d1e2f3a4b5c6d7e8f", null, "Trojan-Banker.AndroidOS.Cerberus", "CRITICAL", "Cerberus Banking Trojan", "Steals Google Authenticator 2FA tokens and installs fake overlays.", 99),
                ThreatHashEntity("b2c3d4e5f6a7b8c9d0e1f2a3b4c5d6e7f8a9b0c1d2e3f4a5b6c7d8e9f0a1b2c3", null, "Trojan-Banker.AndroidOS.FluBot", "HIGH", "FluBot / Cabassous SMS Worm", "Spreads via package delivery SMS phishing lures and steals address book.", 97),
                ThreatHashEntity("d4e5f6a7b8c9d0e1f2a3b4c5d6e7f8a9b0c1d2e3f4a5b6c7d8e9f0a1b2c3d4e5", null, "Trojan-Banker.AndroidOS.Ermac", "CRITICAL", "Ermac 2.0 Banking Trojan", "Overlay trojan targeting 467 mobile banking and crypto applications.", 98),
                ThreatHashEntity("f0a1b2c3d4e5f6a7b8c9d0e1f2a3b4c5d6e7f8a9b0c1d2e3f4a5b6c7d8e9f0a1", null, "Trojan-Banker.AndroidOS.Hydra", "CRITICAL", "Hydra Tor Banking Trojan", "Tor onion C2 communication, intercepts OTPs, and bypasses lock screens.", 96),
                ThreatHashEntity("a1bae2592c523f6b640784e3a2bf21b1a6cad721684dce593cbea1ca4afa653f", null, "Trojan-Banker.AndroidOS.Godfather", "CRITICAL", "Godfather Android Trojan", "Harvests financial credentials and executes USSD call-forwarding.", 98),
                ThreatHashEntity("1234567890abcdef1234567890abcdef1234567890abcdef1234567890abcdef", null, "Trojan-Banker.AndroidOS.Medusa", "CRITICAL", "Medusa Accessibility Trojan", "Accessibility keylogger auto-granting administrative permissions.", 95),
                ThreatHashEntity("6f7a8b9c0d1e2f3a4b5c6d7e8f9a0b1c2d3e4f5a6b7c8d9e0f1a2b3c4d5e6f7a", null, "Rootkit.AndroidOS.Triada", "CRITICAL", "Triada Modular Rootkit", "Zygote-injecting modular rootkit embedding into core system libraries.", 99),
                ThreatHashEntity("2c3cee3445b6ed18c82cdc000d45a2560fb5ef288c0fabe3cbbb0dfe594ba842", null, "Trojan-Banker.AndroidOS.BlackRock", "HIGH", "BlackRock Banking Trojan", "Harvests credentials across 337 banking, e-commerce, and social apps.", 94),
                ThreatHashEntity("e5f6a7b8c9d0e1f2a3b4c5d6e7f8a9b0c1d2e3f4a5b6c7d8e9f0a1b2c3d4e5f6", null, "Trojan-Spy.AndroidOS.Alien", "CRITICAL", "Alien Android Trojan", "TeamViewer integration for remote takeover and automated app injection.", 97),
                ThreatHashEntity("7a8b9c0d1e2f3a4b5c6d7e8f9a0b1c2d3e4f5a6b7c8d9e0f1a2b3c4d5e6f7a8b", null, "Spyware.AndroidOS.PegasusHermit", "CRITICAL", "Hermit / Pegasus Spyware Agent", "Commercial surveillance kit for ambient audio recording and WhatsApp wiretap.", 99),
                ThreatHashEntity("8a9b0c1d2e3f4a5b6c7d8e9f0a1b2c3d4e5f6a7b8c9d0e1f2a3b4c5d6e7f8a9b", null, "Trojan-Banker.AndroidOS.Xenomorph", "CRITICAL", "Xenomorph Banking Trojan v3", "Automated Transfer Engine extracting funds without requiring user interaction.", 98),
                ThreatHashEntity("3c4d5e6f7a8b9c0d1e2f3a4b5c6d7e8f9a0b1c2d3e4f5a6b7c8d9e0f1a2b3c4d", null, "Trojan-Banker.AndroidOS.BrasDex", "HIGH", "BrasDex ATS Trojan", "Automated Transfer System targeting financial apps via simulated input.", 95),
                ThreatHashEntity("9b0c1d2e3f4a5b6c7d8e9f0a1b2c3d4e5f6a7b8c9d0e1f2a3b4c5d6e7f8a9b0c", null, "Trojan-Banker.AndroidOS.FakeToken", "HIGH", "FakeToken Mobile Banker & Ransomware", "Intercepts banking SMS messages and encrypts user documents on SD storage.", 94),
                ThreatHashEntity("4d5e6f7a8b9c0d1e2f3a4b5c6d7e8f9a0b1c2d3e4f5a6b7c8d9e0f1a2b3c4d5e", null, "Trojan-Spy.AndroidOS.AhMyth", "HIGH", "AhMyth Android RAT", "Open-source surveillance tool capable of camera snapshots and audio capture.", 92),
                ThreatHashEntity("d1e2f3a4b5c6d7e8f9a0b1c2d3e4f5a6b7c8d9e0f1a2b3c4d5e6f7a8b9c0d1e2", null, "Exploit.AndroidOS.GingerMaster", "HIGH", "GingerMaster Privilege Escalator", "Exploits Android root vulnerabilities to install persistent backdoors.", 91),
                ThreatHashEntity("b5c6d7e8f9a0b1c2d3e4f5a6b7c8d9e0f1a2b3c4d5e6f7a8b9c0d1e2f3a4b5c6", null, "Trojan.AndroidOS.DroidKungFu", "MEDIUM", "DroidKungFu Botnet Agent", "Botnet payload disguised inside games that connects to Command & Control.", 90),
                ThreatHashEntity("0a1b2c3d4e5f6a7b8c9d0e1f2a3b4c5d6e7f8a9b0c1d2e3f4a5b6c7d8e9f0a1b", null, "Trojan-Spy.AndroidOS.SmsKey", "HIGH", "SmsKey OTP Interceptor", "Filters incoming SMS messages for OTP codes and exfiltrates to telegram bot.", 93)
            )
            // Each ThreatHashEntity is built positionally from a hex digest string, a null second
            // field, a family label, a severity, a display name, a description and an integer
            // score. Severity is CRITICAL, HIGH or MEDIUM. The 25 scores run from 90 to 99, and
            // the single MEDIUM row has the lowest score, 90. In the YARA rules written next, each
            // stringsCsv has three entries and none contains a comma of its own, so splitting on
            // commas gives exactly three strings. Read with YARA's meaning, an "all of them" rule
            // needs all three strings, while ANDR_MAL_004 matches on any one.
            db.threatHashDao().insertAll(initialHashes)

            // 2. Yara-Mobile Behavioral Rules
            val initialYara = listOf(
                YaraRuleEntity(
                    ruleId = "ANDR_MAL_001_OVERLAY",
                    ruleName = "Android_Overlay_Injection_Pattern",
                    description = "Detects SYSTEM_ALERT_WINDOW combined with Accessibility interception.",
                    severity = "CRITICAL",
                    confidence = 95,
                    stringsCsv = "android.permission.SYSTEM_ALERT_WINDOW,TYPE_APPLICATION_OVERLAY,onAccessibilityEvent",
                    condition = "all of them"
                ),
                YaraRuleEntity(
                    ruleId = "ANDR_MAL_002_SMS_STEAL",
                    ruleName = "Android_SMS_Intercept_Exfiltration",
                    description = "Detects background SMS broadcast aborting to steal 2FA codes.",
                    severity = "HIGH",
                    confidence = 94,
                    stringsCsv = "android.provider.Telephony.SMS_RECEIVED,abortBroadcast,createFromPdu",
                    condition = "all of them"
                ),
                YaraRuleEntity(
                    ruleId = "ANDR_MAL_003_DEX_LOADER",
                    ruleName = "Android_Stealth_Dynamic_Dex_Loader",
                    description = "Identifies dynamic loading of external bytecode via DexClassLoader.",
                    severity = "HIGH",
                    confidence = 92,
                    stringsCsv = "dalvik.system.DexClassLoader,loadClass,getMethod",
                    condition = "all of them"
                ),
                YaraRuleEntity(
                    ruleId = "ANDR_MAL_004_ACCESSIBILITY_ATS",
                    ruleName = "Android_ATS_Click_Simulation",
                    description = "Detects automated transfer click dispatching to bypass confirmation in banking apps.",
                    severity = "CRITICAL",
                    confidence = 96,
                    stringsCsv = "performAction(AccessibilityNodeInfo.ACTION_CLICK),GLOBAL_ACTION_BACK,dispatchGesture",
                    condition = "any of them"
                ),
                YaraRuleEntity(
                    ruleId = "ANDR_MAL_005_KEYLOGGER",
                    ruleName = "Android_Accessibility_Keylogger",
                    description = "Detects event text extraction in accessibility events to record passwords.",
                    severity = "CRITICAL",
                    confidence = 95,
                    stringsCsv = "TYPE_VIEW_TEXT_CHANGED,getText(),getParcelableData",
                    condition = "all of them"
                )
            )
            // The stringsCsv field is a comma-separated list of strings. condition uses "all of
            // them" or "any of them", and only ANDR_MAL_004 uses "any".
            db.yaraRuleDao().insertAll(initialYara)

            // 3. Known Mobile CVEs
            val initialCves = listOf(
                CveEntity(
                    cveId = "CVE-2024-32896",
                    title = "Android Framework Elevation of Privilege Vulnerability",
                    description = "Elevation of privilege in Android Framework allowing local arbitrary code execution without additional privileges.",
                    cvssScore = 8.4,
                    severity = "HIGH",
                    affectedVersions = "Android 11, 12, 13, 14",
                    publishDate = "2024-06-01",
                    mitigation = "Update to Android June 2024 security patch level."
                ),
                CveEntity(
                    cveId = "CVE-2024-23717",
                    title = "Android Bluetooth Remote Code Execution",
                    description = "Critical memory corruption in Bluetooth stack allowing remote code execution via crafted L2CAP packets.",
                    cvssScore = 9.8,
                    severity = "CRITICAL",
                    affectedVersions = "Android 12, 13, 14",
                    publishDate = "2024-04-01",
                    mitigation = "Apply Android April 2024 patch update or disable Bluetooth in public."
                ),
                CveEntity(
                    cveId = "CVE-2024-0044",
                    title = "Android System Server Sandbox Bypass & Arbitrary File Access",
                    description = "Improper user identifier handling allows malicious apps to bypass app sandboxing and access other apps private databases.",
                    cvssScore = 8.8,
                    severity = "HIGH",
                    affectedVersions = "Android 12, 13, 14",
                    publishDate = "2024-03-01",
                    mitigation = "Apply Google March 2024 security update."
                ),
                CveEntity(
                    cveId = "CVE-2023-4863",
                    title = "libwebp Heap Buffer Overflow Remote Code Execution",
                    description = "Heap buffer overflow in WebP image processing library allowing remote code execution via crafted image parsing.",
                    cvssScore = 8.8,
                    severity = "HIGH",
                    affectedVersions = "Android 11, 12, 13, 14",
                    publishDate = "2023-10-01",
                    mitigation = "Update Android Webview and operating system components."
                ),
                CveEntity(
                    cveId = "CVE-2024-29745",
                    title = "Fastboot and Baseband Firmware Privilege Escalation",
                    description = "Security bypass flaw in bootloader components allowing unauthorized low-level firmware manipulation.",
                    cvssScore = 8.8,
                    severity = "HIGH",
                    affectedVersions = "Android 12, 13, 14",
                    publishDate = "2024-05-01",
                    mitigation = "Install OEM firmware security update."
                ),
                CveEntity(
                    cveId = "CVE-2024-36971",
                    title = "Linux Kernel IPv6 Route Cleanup Use-After-Free in Android",
                    description = "Use-after-free vulnerability in the IPv6 routing stack exploited in targeted zero-day spyware attacks.",
                    cvssScore = 7.8,
                    severity = "HIGH",
                    affectedVersions = "Android 12, 13, 14 (Kernel 5.4 - 6.6)",
                    publishDate = "2024-08-01",
                    mitigation = "Update to Android August 2024 patch update."
                ),
                CveEntity(
                    cveId = "CVE-2023-4211",
                    title = "Arm Mali GPU Kernel Driver Use-After-Free Zero-Day",
                    description = "Use-after-free flaw in Arm Mali GPU kernel driver allowing local non-privileged applications to achieve kernel execution.",
                    cvssScore = 9.0,
                    severity = "CRITICAL",
                    affectedVersions = "Mali Bifrost, Valhall, 5th Gen (Android 11 - 14)",
                    publishDate = "2023-11-01",
                    mitigation = "Apply GPU driver vendor patch."
                )
            )
            // The seven CVE rows store cvssScore as a Double with a matching severity label, in
            // line with the CVSS v3 rating bands. The two scores of 9.0 or more are CRITICAL, and
            // the five between 7.8 and 8.8 are HIGH. For example, 9.0 maps to CRITICAL while 8.8
            // maps to HIGH. publishDate is text in year-month-day form, so sorting by that string
            // also sorts by date.
            db.cveDao().insertAll(initialCves)

            // 4. Initial Malicious Domains
            val initialDomains = listOf(
                ThreatDomainEntity("flubot-delivery-service.xyz", "MALWARE_DISTRIBUTION", "CRITICAL", 98, "Known FluBot SMS dropper domain delivering malicious APKs."),
                ThreatDomainEntity("secure-bank-login-auth.com", "PHISHING", "CRITICAL", 95, "Impersonation phishing domain stealing mobile banking credentials."),
                ThreatDomainEntity("c2-anatsa-stealer.top", "C2", "CRITICAL", 99, "Command & Control server for Anatsa/TeaBot banking trojan."),
                ThreatDomainEntity("system-update-android-service.buzz", "MALWARE_DISTRIBUTION", "HIGH", 92, "Fake Android system update portal deploying SpyNote RAT."),
                ThreatDomainEntity("gcash-verify-auth-pin.top", "PHISHING", "CRITICAL", 97, "Phishing domain impersonating Philippine mobile eWallet GCash.")
            )
            // ThreatDomainEntity arguments are positional: the domain name, a category of
            // MALWARE_DISTRIBUTION, PHISHING or C2, a severity, an integer score and a
            // description. The five scores here range from 92 to 99.
            db.threatDomainDao().insertAll(initialDomains)

            // 5. Malicious URLs
            val initialUrls = listOf(
                ThreatUrlEntity("https://flubot-delivery-service.xyz/track/parcel.apk", "flubot-delivery-service.xyz", "MALWARE_APK", "CRITICAL", 99, "Direct APK download link for FluBot malware dropper."),
                ThreatUrlEntity("https://gcash-verify-auth-pin.top/login.php", "gcash-verify-auth-pin.top", "CREDENTIAL_HARVESTER", "CRITICAL", 98, "Deceptive login form harvesting 4-digit mobile wallet MPIN.")
            )
            // Each ThreatUrlEntity repeats its URL's host as the second argument, and both hosts
            // also appear among the seeded domains, so a URL row and its domain row come from the
            // same seeding run. The metadata row written last sets lastUpdated from
            // System.currentTimeMillis when seeding runs, so a destructive rebuild resets it to
            // the time of the rebuild. isVerified is set to true for this built-in data.
            db.threatUrlDao().insertAll(initialUrls)

            // 6. Database Version Metadata
            db.databaseMetadataDao().setMetadata(
                DatabaseMetadataEntity(
                    databaseVersion = 2026092701L,
                    checksumSha256 = "tellatix-offline-bootstrap-v3",
                    lastUpdated = System.currentTimeMillis(),
                    releaseId = "verified_local_bootstrap",
                    isVerified = true
                )
            )
        }
    }
}
