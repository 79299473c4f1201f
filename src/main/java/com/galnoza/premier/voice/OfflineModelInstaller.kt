/*
 * Downloads, verifies and unpacks an offline speech model into root/archiveRoot, and reports
 * whether a complete install is present. install streams the archive into a temp file while
 * hashing it with SHA-256 and capping its size. It then extracts the entries under archiveRoot
 * into a staging folder, with limits on entry count, expanded size and paths that leave the
 * folder. Once every required file is present and non-empty, a .ready marker holding the expected
 * hash is written and the folder is moved into place atomically. isInstalled checks that same
 * marker and file list, and temp files are deleted whether install succeeds or fails.
 */
package com.galnoza.premier.voice

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.zip.ZipInputStream

class OfflineModelInstaller(
    private val root: File,
    private val sha256: String,
    private val archiveRoot: String,
) {
    private val destination = File(root, archiveRoot)
    private val required = listOf(
        "am/final.mdl",
        "conf/mfcc.conf",
        "conf/model.conf",
        "graph/HCLr.fst",
        "graph/Gr.fst",
        "graph/phones/word_boundary.int",
        "ivector/final.dubm",
        "ivector/final.ie",
        "ivector/final.mat",
        "ivector/global_cmvn.stats",
        "ivector/online_cmvn.conf",
        "ivector/splice.conf",
    )

    /**
     * A missing marker makes readText throw, which getOrDefault turns into false.
     */
    fun isInstalled(): Boolean = runCatching {
        File(destination, ".ready").readText() == sha256 && required.all {
            File(destination, it).isFile && File(destination, it).length() > 0
        }
    }.getOrDefault(false)

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun install(open: () -> InputStream): File {
        checkActive()
        if (isInstalled()) return destination
        if (!root.isDirectory && !root.mkdirs()) throw IOException("Cannot create model storage")

        // Both temp paths sit inside root, so the final ATOMIC_MOVE stays on one filesystem.
        val archive = File.createTempFile("offline-wake-", ".zip", root)
        val staging = File.createTempFile("offline-stage-", ".tmp", root)
        // The unique temp file is swapped for a directory of the same name.
        if (!staging.delete() || !staging.mkdir()) {
            archive.delete()
            throw IOException("Cannot stage model")
        }
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            open().use { input ->
                archive.outputStream().use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    var total = 0L
                    while (true) {
                        checkActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The download limit is 100 MiB, or 104857600 bytes.
                        if (total > MAX_DOWNLOAD_BYTES) throw IOException("Archive too large")
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                    // Syncing flushes the archive to disk before it is reopened for extraction.
                    output.fd.sync()
                }
            }
            // The hash is compared as lowercase hex, so sha256 only matches if it is given in
            // lowercase.
            if (digest.digest().joinToString("") { "%02x".format(it) } != sha256) {
                throw IOException("Offline model checksum mismatch")
            }

            // The trailing separator stops a sibling path such as staging plus extra characters
            // from passing the prefix check.
            val stagingPath = staging.canonicalPath + File.separator
            var files = 0
            var expandedBytes = 0L
            ZipInputStream(archive.inputStream().buffered()).use { zip ->
                while (true) {
                    checkActive()
                    val entry = zip.nextEntry ?: break
                    // Directory and skipped entries count too, so at most 64 entries of any kind
                    // are accepted.
                    if (++files > MAX_FILES) throw IOException("Invalid model archive")
                    val name = entry.name
                    if (!name.startsWith("$archiveRoot/") || '\\' in name) {
                        throw IOException("Invalid model archive")
                    }
                    val relative = name.removePrefix("$archiveRoot/")
                    val output = File(staging, relative)
                    // The archiveRoot folder entry itself maps onto staging and is skipped.
                    if (relative.isEmpty()) {
                        zip.closeEntry()
                        continue
                    }
                    // Reject entries that would escape the staging folder.
                    if (!output.canonicalPath.startsWith(stagingPath)) throw IOException("Invalid model path")
                    if (entry.isDirectory) {
                        if (!output.isDirectory && !output.mkdirs()) throw IOException("Cannot create model folder")
                    } else {
                        // Parent folders are created here because their directory entries may be
                        // absent or come later in the archive.
                        output.parentFile?.mkdirs()
                        output.outputStream().use { stream ->
                            val buffer = ByteArray(BUFFER_SIZE)
                            while (true) {
                                checkActive()
                                val read = zip.read(buffer)
                                if (read < 0) break
                                expandedBytes += read
                                // This total covers all entries combined and is capped at 256 MiB.
                                if (expandedBytes > MAX_EXPANDED_BYTES) throw IOException("Expanded model too large")
                                stream.write(buffer, 0, read)
                            }
                        }
                    }
                    zip.closeEntry()
                }
            }
            if (required.any { !File(staging, it).isFile || File(staging, it).length() == 0L }) {
                throw IOException("Incomplete offline model")
            }
            // The marker is written before the move so that it lands with the files in one step.
            File(staging, ".ready").writeText(sha256)
            checkActive()
            // An existing destination that reaches this point has already failed isInstalled, and
            // it is never overwritten.
            if (destination.exists()) throw IOException("Existing model installation is incomplete")
            Files.move(staging.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE)
            return destination
        } finally {
            archive.delete()
            // After a successful move, staging no longer exists; after a failure, this removes the
            // partial output.
            staging.deleteRecursively()
        }
    }

    private companion object {
        const val BUFFER_SIZE = 32 * 1024
        const val MAX_DOWNLOAD_BYTES = 100L * 1024 * 1024
        const val MAX_EXPANDED_BYTES = 256L * 1024 * 1024
        const val MAX_FILES = 64
    }
}
