/*
 * Decodes the fixed header record from a byte array into sync echo, serial number, commerce number
 * and date-time text, following the offset table in the class comment. parse reads each span with
 * readField and runs it through checkLength. The reserved spans and the PIN pad flag at byte 92
 * are only checked, not kept.
 */
package com.lanranex.module.paymentpos.internal.records

/**
 * Layout:
 *   offset | size
 *      0   |  18
 *     18   |  16
 *     34   |  22
 *     56   |  15
 *     71   |  15
 *     86   |   6
 *     92   |   1
 *     93   |   5
 */
class HeaderRecord : BaseResponse(26, 4) {
    private val SYNC_LENGTH = 18
    /** The host's echo of the request's sync data (TerminalSync); empty when it asks no confirmation. */
    var syncText: String = ""
        private set
    private val SERIAL_NUMBER_LENGTH = 16
    var serialNumber: String = ""
        private set
    private val COMMERCE_NUMBER_LENGTH = 22
    var commerceNumber: String = ""
        private set
    private val RESERVED_56_LENGTH = 15
    private val DATE_TIME_LENGTH = 15
    var dateTime: String = ""
        private set
    private val RESERVED_86_LENGTH = 6
    private val FLAG_LENGTH = 1
    private val RESERVED_93_LENGTH = 5


    override fun parse(bytes: ByteArray) {
        // The first 18 bytes are the sync echo, and serialNumber begins right after them
        // at offset 18.
        var aux = readField(bytes, 0, SYNC_LENGTH)
        // Unlike the other kept fields, syncText takes the raw text read, not the return value of
        // checkLength.
        checkLength(aux, SYNC_LENGTH)
        syncText = aux
        serialNumber = readField(bytes, 18, SERIAL_NUMBER_LENGTH)
        serialNumber = checkLength(serialNumber, SERIAL_NUMBER_LENGTH)
        commerceNumber = readField(bytes, 34, COMMERCE_NUMBER_LENGTH)
        commerceNumber = checkLength(commerceNumber, COMMERCE_NUMBER_LENGTH)
        aux = readField(bytes, 56, RESERVED_56_LENGTH)
        checkLength(aux, RESERVED_56_LENGTH)
        dateTime = readField(bytes, 71, DATE_TIME_LENGTH)
        dateTime = checkLength(dateTime, DATE_TIME_LENGTH)
        aux = readField(bytes, 86, RESERVED_86_LENGTH)
        checkLength(aux, RESERVED_86_LENGTH)
        // Any nonzero byte reads as operative; bytes[92] throws if the array is shorter than 93
        // bytes.
        val isPinPadOperative: Boolean = bytes[92] != 0.toByte()
        checkFlag(isPinPadOperative)
        aux = readField(bytes, 93, RESERVED_93_LENGTH)
        checkLength(aux, RESERVED_93_LENGTH)
    }
}
