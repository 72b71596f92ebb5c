package com.melderia.media.subtitles

import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * Hash nativo de OpenSubtitles: suma los 65536 bytes por
 * palabras little-endian de 64 bits del inicio y el final del archivo +
 * tamaño en bytes, en hex de 16 chars. Puro y testeable con bytes arbitrarios
 * — el cableado a disco (archivo local) vive abajo.
 */
object OpenSubtitlesHash {

    const val CHUNK_SIZE = 64 * 1024

    fun compute(first64k: ByteArray, last64k: ByteArray, fileSize: Long): String? {
        if (fileSize < CHUNK_SIZE) return null
        if (first64k.size < CHUNK_SIZE || last64k.size < CHUNK_SIZE) return null
        val hash = fileSize +
            sumLittleEndian64(first64k, CHUNK_SIZE) +
            sumLittleEndian64(last64k, CHUNK_SIZE)
        // Long addition wraps modulo 2^64, and %016x prints the raw bits, so a negative sum still
        // gives 16 hex digits.
        return "%016x".format(hash)
    }

    /**
     * Cablea `compute` con disco. Archivos menores a 64 KiB (o que terminan
     * antes de lo leído) devuelven null.
     */
    fun compute(channel: FileChannel): String? {
        val size = channel.size()
        if (size < CHUNK_SIZE) return null
        val first = ByteArray(CHUNK_SIZE)
        val last = ByteArray(CHUNK_SIZE)
        if (!readExact(channel, 0L, first)) return null
        // Files under 128 KiB make the two chunks overlap.
        if (!readExact(channel, size - CHUNK_SIZE, last)) return null
        return compute(first, last, size)
    }

    /**
     * Any open or read failure, including a missing file, yields null.
     */
    fun compute(path: String): String? = runCatching {
        RandomAccessFile(path, "r").use { raf -> compute(raf.channel) }
    }.getOrNull()

    private fun readExact(channel: FileChannel, offset: Long, dst: ByteArray): Boolean {
        val buf = ByteBuffer.wrap(dst)
        var pos = offset
        while (buf.hasRemaining()) {
            // Positional reads leave the channel position unchanged and may return short, hence
            // the loop; -1 means end of file.
            val n = channel.read(buf, pos)
            if (n < 0) return false
            pos += n
        }
        return true
    }

    private fun sumLittleEndian64(bytes: ByteArray, len: Int): Long {
        val buf = ByteBuffer.wrap(bytes, 0, len).order(ByteOrder.LITTLE_ENDIAN)
        var sum = 0L
        // 65536 bytes give 8192 words.
        repeat(len / 8) { sum += buf.getLong() }
        return sum
    }
}
