/*
 * Unpacks an in-memory ZIP archive into a map from entry name to that entry's bytes. Null input
 * gives null, a repeated name keeps the last entry, and errors from ZipInputStream propagate.
 */
package com.lanranex.module.paymentpos.internal.transport

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

internal object ZipExtractor {
    @JvmStatic
    fun unzip(zippedData: ByteArray?): HashMap<String, ByteArray>? {
        if (zippedData == null) return null

        val fileList = HashMap<String, ByteArray>()

        val inputStream = ByteArrayInputStream(zippedData)
        val gzipInputStream = ZipInputStream(inputStream)

        var zipEntry: ZipEntry?
        while (gzipInputStream.nextEntry.also { zipEntry = it } != null) {
            val byteArrayOutputStream = ByteArrayOutputStream()
            val buffer = ByteArray(1024)

            var bytesRead: Int
            // read returns -1 at the end of the current entry, not the archive, so each entry's
            // bytes stay separate.
            while (gzipInputStream.read(buffer).also { bytesRead = it } != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead)
            }

            byteArrayOutputStream.close()
            fileList.put(zipEntry?.name!!, byteArrayOutputStream.toByteArray())
        }

        gzipInputStream.close()
        inputStream.close()

        return fileList
    }
}
