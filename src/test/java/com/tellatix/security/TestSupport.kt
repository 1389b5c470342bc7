package com.tellatix.security

import com.tellatix.security.data.TellatixDatabase
import kotlinx.coroutines.runBlocking

/** Shared by the tests: the app's database singleton outlives a Robolectric test, so each test starts fresh. */
object TestSupport {
    /**
     * Forgets the database singleton; the next getInstance creates and seeds a new one. It is left open,
     * as work the test started may still be finishing with it.
     */
    fun resetDatabase() {
        TellatixDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /** Waits for the first-start seed, which runs in the background; its metadata row is written last. */
    fun awaitSeed(db: TellatixDatabase) {
        repeat(200) {
            if (runBlocking { db.databaseMetadataDao().getMetadata() } != null) return
            Thread.sleep(25)
        }
        error("the offline catalog was never seeded")
    }
}
