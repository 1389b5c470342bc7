/*
 * Hashing runs on the IO dispatcher and reads in 64 KiB blocks, so memory use stays fixed whatever
 * the file size.
 */
package com.tellatix.security.engine

import com.tellatix.security.data.TellatixDatabase
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hashes files for the scan and looks the digest up in the local threat hash catalog.
 */
class HashService(private val database: TellatixDatabase) {

    /**
     * Streams the file through SHA-256 and returns the digest with its threat_hashes row; a read
     * or lookup failure becomes a failed Result.
     */
    suspend fun computeFileHash(file: File): Result<FileHashResult> = withContext(Dispatchers.IO) {
        runCatching {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                var read: Int
                // read returns -1 at end of stream, and only the first read bytes go into the
                // digest, because the last block is usually only partly filled.
                while (input.read(buffer).also { read = it } != -1) {
                    digest.update(buffer, 0, read)
                }
            }
            // %02x gives two lower-case hex digits per byte, for example -1 becomes ff, so the
            // 32-byte digest becomes the 64-character key looked up next.
            val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
            FileHashResult(sha256, database.threatHashDao().findBySha256(sha256))
        }
    }
}
