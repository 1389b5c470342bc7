/*
 * Helpers that the Robolectric tests share to keep one test's database and network setup from
 * leaking into the next. resetDatabase clears the singleton after a test, and awaitSeed blocks
 * until a fresh instance has finished its first seed. serving runs a short-lived local HTTP server
 * with chosen response bodies for the signature tests.
 */
package com.tellatix.security

import com.sun.net.httpserver.HttpServer
import com.tellatix.security.data.TellatixDatabase
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking

/** Shared by the tests: the app's database singleton outlives a Robolectric test, so each test starts fresh. */
object TestSupport {
    /**
     * Forgets the database singleton; the next getInstance creates and seeds a new one. It is left open,
     * as work the test started may still be finishing with it.
     */
    fun resetDatabase() {
        // Writes the static INSTANCE field by reflection; the null receiver works only because the
        // field is static, and renaming the field in TellatixDatabase makes this fail at run time.
        TellatixDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /** Waits for the first-start seed, which runs in the background; its metadata row is written last. */
    fun awaitSeed(db: TellatixDatabase) {
        // Polls 200 times with 25 ms pauses, about five seconds in all, before failing the test.
        repeat(200) {
            if (runBlocking { db.databaseMetadataDao().getMetadata() } != null) return
            Thread.sleep(25)
        }
        error("the offline catalog was never seeded")
    }

    /** Serves the given manifest and payload on the update API's paths while block runs. */
    inline fun serving(manifest: String, payload: String, block: (String) -> Unit) {
        // Port 0 lets the system pick a free port, which is then read back from server.address for
        // the URL passed to block.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        mapOf("manifest" to manifest, "update" to payload).forEach { (name, body) ->
            server.createContext("/api/v1/database/$name") { ex ->
                val bytes = body.toByteArray()
                // Sends the byte length rather than the character count, so bodies with non-ASCII
                // text are framed correctly.
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
        }
        server.start()
        try {
            block("http://127.0.0.1:${server.address.port}")
        } finally {
            // Runs even when block throws or, since the function is inline, returns from its
            // caller, so the port never outlives the call.
            server.stop(0)
        }
    }
}
