package com.lanranex.module.paymentpos.internal.update

import com.lanranex.module.paymentpos.internal.transport.ZipExtractor

/**
 * A package the parameter server sends: its kind, the number of files still to come, and the
 * files received. A zipped file is stored as the files it holds.
 */
internal class DisplayConfig(val entryType: EntryType, var count: Int) : HostResult() {
    enum class EntryType { PARAMETERS, SOFTWARE }

    private val files = ArrayList<UpdateFile>()

    fun addFile(file: UpdateFile) {
        val unzipped = if (file.name.uppercase().endsWith(".ZIP")) ZipExtractor.unzip(file.data) else null
        if (unzipped == null) {
            files.add(file)
        } else {
            for ((name, data) in unzipped) {
                files.add(UpdateFile(name, data.size, "").apply { appendData(data, data.size) })
            }
        }
    }

    fun findEntry(name: String): UpdateFile? = files.firstOrNull { it.name.equals(name, ignoreCase = true) }
}
