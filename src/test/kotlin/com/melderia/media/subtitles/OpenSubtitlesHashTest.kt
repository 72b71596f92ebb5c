/*
 * Checks OpenSubtitlesHash.compute, which sums the file size and the little-endian 64-bit words of
 * the first and last 64 KiB, wraps to 64 bits and writes 16 hex digits. The path, channel and
 * two-chunk forms must agree, and input that is too short gives null.
 */
package com.melderia.media.subtitles

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.io.RandomAccessFile

class OpenSubtitlesHashTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `hash of a video file from its path, channel and bytes`() {
        // 200000 bytes: size 0x30d40, plus the first word 1, plus the last word whose top byte is 1.
        val bytes = ByteArray(200_000).also { it[0] = 1; it[it.size - 1] = 1 }
        val file = File(dir, "video.mkv").apply { writeBytes(bytes) }
        val expected = "0100000000030d41"
        assertEquals(expected, OpenSubtitlesHash.compute(file.path))
        assertEquals(expected, RandomAccessFile(file, "r").use { OpenSubtitlesHash.compute(it.channel) })
        val chunk = OpenSubtitlesHash.CHUNK_SIZE
        assertEquals(expected, OpenSubtitlesHash.compute(bytes.copyOf(chunk), bytes.copyOfRange(bytes.size - chunk, bytes.size), 200_000L))
    }

    @Test
    fun `files under 64 KiB, short chunks and missing files have no hash`() {
        // 65_535 bytes is one byte under 64 KiB, so this file has no hash.
        val small = File(dir, "small.mkv").apply { writeBytes(ByteArray(65_535)) }
        assertNull(OpenSubtitlesHash.compute(small.path))
        assertNull(OpenSubtitlesHash.compute(File(dir, "missing.mkv").path))
        // A first chunk shorter than 64 KiB gives null, even though the stated size is large
        // enough.
        assertNull(OpenSubtitlesHash.compute(ByteArray(10), ByteArray(65_536), 70_000L))
    }

    @Test
    fun `the sum wraps past 64 bits and keeps 16 digits`() {
        val ones = ByteArray(OpenSubtitlesHash.CHUNK_SIZE) { -1 }
        // Each chunk sums 8192 words of -1; with the size 65536 the total is 65536 - 16384.
        assertEquals("000000000000c000", OpenSubtitlesHash.compute(ones, ones, 65_536L))
    }
}
