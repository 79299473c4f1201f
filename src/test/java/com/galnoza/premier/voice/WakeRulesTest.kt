/*
 * Runs plain JVM checks of two rules. OfflineModelInstaller must install the model zip once, and
 * only when its SHA-256 matches, every entry stays inside the model folder, every required file is
 * present and the archive is within the size limit. A failed install must leave no model folder
 * behind. WangnunaWakeMatcher must accept a final JSON recognizer result only for a phrase in its
 * grammar, with enough per-word confidence and plausible timing. Small helpers build the zips and
 * JSON results.
 */
package com.galnoza.premier.voice

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class WakeRulesTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Leaving out any one of these files makes the install fail as incomplete.
     */
    private val required = listOf(
        "am/final.mdl", "conf/mfcc.conf", "conf/model.conf", "graph/HCLr.fst", "graph/Gr.fst",
        "graph/phones/word_boundary.int", "ivector/final.dubm", "ivector/final.ie", "ivector/final.mat",
        "ivector/global_cmvn.stats", "ivector/online_cmvn.conf", "ivector/splice.conf",
    )

    private fun zip(names: List<String>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            names.forEach { zip.putNextEntry(ZipEntry("model/$it")); zip.write(it.toByteArray()); zip.closeEntry() }
        }
    }.toByteArray()

    /**
     * Lower-case hexadecimal, the form passed to OfflineModelInstaller as the expected checksum.
     */
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun failure(archive: ByteArray, hash: String = sha(archive)): String {
        val root = folder.newFolder()
        val error = assertThrows(IOException::class.java) {
            OfflineModelInstaller(root, hash, "model").install { archive.inputStream() }
        }
        // A failed install must leave no "model" folder under the root.
        assertFalse(File(root, "model").exists())
        return error.message!!
    }

    @Test
    fun modelArchiveIsInstalledOnceAndOnlyWhenWholeAndGenuine() {
        val archive = zip(required)
        val root = folder.newFolder()
        val installer = OfflineModelInstaller(root, sha(archive), "model")
        val model = installer.install { archive.inputStream() }
        assertEquals("graph/Gr.fst", File(model, "graph/Gr.fst").readText())
        assertTrue(installer.isInstalled())
        // The opener throws if it is called, so the second install returns the existing folder
        // without reading the archive again.
        assertEquals(model, installer.install { throw AssertionError("already installed") })

        // The hash comes from a different archive, so the contents are rejected before anything is
        // unpacked.
        assertEquals("Offline model checksum mismatch", failure(archive, sha(zip(required.drop(1)))))
        // The checksum matches here, since it is taken from this archive, so the failure comes
        // only from the path that climbs out of the folder.
        assertEquals("Invalid model path", failure(zip(required + "../../escaped")))
        assertEquals("Incomplete offline model", failure(zip(required.drop(1))))
        val huge = object : InputStream() {
            // 100 MiB plus one byte, one byte over the limit. The bulk read reports counts without
            // writing the buffer, so the test needs no real data.
            var left = 100L * 1024 * 1024 + 1
            override fun read() = if (left-- > 0) 0 else -1
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (left <= 0) return -1
                val count = minOf(len.toLong(), left).toInt()
                left -= count
                return count
            }
        }
        val error = assertThrows(IOException::class.java) {
            OfflineModelInstaller(folder.newFolder(), "0".repeat(64), "model").install { huge }
        }
        // Size is checked while reading, so this error is raised instead of a checksum mismatch.
        assertEquals("Archive too large", error.message)
    }

    private fun result(vararg words: Triple<String, Double, Pair<Double, Double>>, extra: String = ""): String =
        """{"text":"${words.joinToString(" ") { it.first }}"$extra,"result":[""" +
            words.joinToString(",") { (word, conf, time) -> """{"word":"$word","conf":$conf,"start":${time.first},"end":${time.second}}""" } + "]}"

    @Test
    fun wakeMatcherChecksWordsConfidenceAndTiming() {
        fun w(word: String, conf: Double, start: Double, end: Double) = Triple(word, conf, start to end)
        // The recognizer only hears what its grammar lists, so every accepted phrase stands in it.
        assertTrue(listOf("왕 눈 아", "왕 누나", "왕눈이", "왕눈이 야").all { "\"$it\"" in WangnunaWakeMatcher.grammar })
        assertTrue(WangnunaWakeMatcher.acceptsFinal(result(w("왕", 0.7, 0.1, 0.4), w("눈", 0.7, 0.42, 0.7), w("아", 0.7, 0.75, 1.0))))
        // 야 passes at 0.45, so the trailing word has a lower floor than 왕눈이, which needs 0.8.
        assertTrue(WangnunaWakeMatcher.acceptsFinal(result(w("왕눈이", 0.8, 0.1, 0.5), w("야", 0.45, 0.5, 0.7))))
        // Each word's own floor: 0.69 is too unsure for 왕, 0.79 for 왕눈이.
        assertFalse(WangnunaWakeMatcher.acceptsFinal(result(w("왕", 0.69, 0.1, 0.4), w("누나", 0.9, 0.42, 0.7))))
        assertFalse(WangnunaWakeMatcher.acceptsFinal(result(w("왕눈이", 0.79, 0.1, 0.5))))
        // A pause over 0.35 s between words, a too-short or too-long call, a partial result.
        assertFalse(WangnunaWakeMatcher.acceptsFinal(result(w("왕", 0.9, 0.1, 0.4), w("누나", 0.9, 0.76, 1.0))))
        // 0.15 s is too short and 2.1 s too long, while the accepted 왕눈이 call above takes 0.4 s.
        assertFalse(WangnunaWakeMatcher.acceptsFinal(result(w("왕눈이", 0.9, 0.1, 0.25))))
        assertFalse(WangnunaWakeMatcher.acceptsFinal(result(w("왕눈이", 0.9, 0.1, 2.2))))
        assertFalse(WangnunaWakeMatcher.acceptsFinal(result(w("왕눈이", 0.9, 0.1, 0.5), extra = ""","partial":"왕눈이"""")))
        // Other phrases and malformed results never wake.
        assertFalse(WangnunaWakeMatcher.acceptsFinal(result(w("누나", 0.9, 0.1, 0.5))))
        // Text without a result array gives no word timings, so it is rejected.
        assertFalse(WangnunaWakeMatcher.acceptsFinal("""{"text":"왕눈이"}"""))
        assertFalse(WangnunaWakeMatcher.acceptsFinal("not json"))
    }
}
