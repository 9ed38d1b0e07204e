package com.lanranex.module.paymentpos.internal.defaults

import java.io.File

/** Reads, writes and deletes a single file at the given path. */
internal class FileStore(private val path: String) {

    private val file = File(path)

    fun exists(): Boolean = file.exists()

    fun readBytes(): ByteArray = file.readBytes()

    fun writeBytes(bytes: ByteArray) {
        // Replaces any existing content instead of appending, and writeText does the same.
        file.writeBytes(bytes)
    }

    fun delete() {
        file.delete()
    }

    fun writeText(text: String) {
        file.writeText(text)
    }
}
