/*
 * Keeps a type code and subtype and offers protected checks that subclasses run before storing a
 * field value. Each accepted value sets the shared valid flag, and nothing here sets it back to
 * false.
 */
package com.lanranex.module.paymentpos.internal.transport

import java.nio.charset.Charset

open class ValidatedField protected constructor(
    val typeCode: Short,
    val subtype: Byte
) {
    protected val charset: Charset = Charsets.ISO_8859_1

    var valid: Boolean = false
        private set

    // Accepts the value only when it fits into maxLength, otherwise yields an empty string
    protected fun checkLength(value: String, maxLength: Int): String {
        // For any width of 1 or more, both branches reduce to value.length <= maxLength. A width
        // of 0 or less rejects every value, even "".
        return if ((maxLength == 1 && value.length <= maxLength) || (maxLength > 1 && value.length <= maxLength)) {
            valid = true
            value
        } else {
            ""
        }
    }

    protected fun <T : Enum<T>> checkEnum(value: T): T {
        valid = true
        return value
    }

    protected fun checkFlag(value: Boolean): Boolean {
        valid = true
        return value
    }
}
