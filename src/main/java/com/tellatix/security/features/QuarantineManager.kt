package com.tellatix.security.features

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.tellatix.security.data.TellatixDatabase
import com.tellatix.security.data.entities.QuarantineEntity
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.NoSuchElementException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Manages quarantine storage, file operations, restoration, permanent deletion,
 * and building uninstall intents for packages.
 */
class QuarantineManager(
    private val context: Context,
    private val database: TellatixDatabase
) {
    // Quarantine directory inside the app's private filesDir
    private val quarantineDir: File by lazy {
        val vaultDir = File(context.filesDir, "quarantine_vault")
        if (!vaultDir.exists()) {
            vaultDir.mkdirs()
        }
        vaultDir
    }

    /**
     * Copies a file on the device into the private vault, deletes the original and records it.
     */
    suspend fun quarantineFile(
        file: File,
        sha256: String,
        threatName: String,
        source: String
    ): Result<QuarantineEntity> = withContext(Dispatchers.IO) {
        if (!file.exists() || !file.canRead()) {
            return@withContext Result.failure(IllegalArgumentException("Target file does not exist: ${file.absolutePath}"))
        }

        try {
            // The UUID serves as both the record id and the vault file name, so two quarantined
            // files with the same name never collide.
            val quarantineId = UUID.randomUUID().toString()
            val quarantinedFileName = "$quarantineId.quarantine"
            val targetVaultFile = File(quarantineDir, quarantinedFileName)

            // Copy the file into the vault
            FileInputStream(file).use { input ->
                FileOutputStream(targetVaultFile).use { output ->
                    input.copyTo(output)
                }
            }

            // Owner-only read/write, not executable
            targetVaultFile.setReadable(true, true)
            targetVaultFile.setWritable(true, true)
            // Passing false for ownerOnly clears execute permission for all users, not just the
            // owner.
            targetVaultFile.setExecutable(false, false)

            // Size and path are read before the delete below, because length() on a deleted file
            // returns 0.
            val fileSize = file.length()
            val originalPath = file.absolutePath

            // Delete the original file on the device; if it stays, the vault copy is dropped and
            // nothing is recorded
            if (!file.delete()) {
                targetVaultFile.delete()
                return@withContext Result.failure(IOException("Could not delete original file: $originalPath"))
            }

            val entity = QuarantineEntity(
                id = quarantineId,
                originalPath = originalPath,
                quarantinedFileName = quarantinedFileName,
                fileName = file.name,
                sha256 = sha256,
                threatName = threatName,
                detectionSource = source,
                sizeBytes = fileSize
            )

            // The record is written only after the copy and the delete, so a copy failure returns
            // before the original is touched.
            database.quarantineDao().insert(entity)
            Result.success(entity)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Reverts a quarantine entry by copying its file back to the original path and deleting it from the vault.
     */
    suspend fun restoreQuarantinedFile(recordId: String): Result<File> = withContext(Dispatchers.IO) {
        val record = database.quarantineDao().findById(recordId)
            ?: return@withContext Result.failure(NoSuchElementException("Quarantine record not found"))

        val vaultedFile = File(quarantineDir, record.quarantinedFileName)
        if (!vaultedFile.exists()) {
            return@withContext Result.failure(IllegalStateException("Vault file is missing from quarantine storage"))
        }

        try {
            val originalDestinationFile = File(record.originalPath)
            // Make sure directory hierarchy exists
            originalDestinationFile.parentFile?.mkdirs()

            // FileOutputStream truncates, so any file now at the original path is overwritten.
            FileInputStream(vaultedFile).use { input ->
                FileOutputStream(originalDestinationFile).use { output ->
                    input.copyTo(output)
                }
            }

            // The vault copy and the record are removed only after the copy back finishes; an
            // exception during the copy leaves both in place so the restore can be retried.
            vaultedFile.delete()
            database.quarantineDao().delete(recordId)

            Result.success(originalDestinationFile)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Deletes the record and its vaulted file.
     */
    suspend fun permanentlyDelete(recordId: String): Result<Boolean> = withContext(Dispatchers.IO) {
        val record = database.quarantineDao().findById(recordId)
            ?: return@withContext Result.failure(NoSuchElementException("Record not found"))

        val vaultedFile = File(quarantineDir, record.quarantinedFileName)
        // A missing vault file does not block removal of the record.
        if (vaultedFile.exists()) {
            vaultedFile.delete()
        }

        database.quarantineDao().delete(recordId)
        Result.success(true)
    }

    /**
     * Builds an intent that asks the system to uninstall the given package.
     */
    fun createUninstallIntentForApp(packageName: String): Intent {
        return Intent(Intent.ACTION_DELETE).apply {
            data = Uri.parse("package:$packageName")
            // NEW_TASK lets this intent be started from a non-Activity context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
    }
}
