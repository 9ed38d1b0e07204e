/*
 * Base for response records: passes the type code and subtype to ValidatedField and gives
 * subclasses readField, which their parse methods call once per fixed-width slice.
 */
package com.lanranex.module.paymentpos.internal.records

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.transport.ValidatedField

/** Base abstracta para todas las respuestas Response. */
abstract class BaseResponse protected constructor(
    typeCode: Short,
    subtype: Byte,
) : ValidatedField(typeCode, subtype) {

    /** Decodifica el payload por campos. */
    abstract fun parse(bytes: ByteArray)

    /**
     * Throws IndexOutOfBoundsException from copyOfRange when offset + size runs past the end of
     * bytes.
     */
    protected fun readField(bytes: ByteArray, offset: Int, size: Int): String {
        return PosMessage.trim(
            bytes.copyOfRange(offset, offset + size).toString(charset),
        )
    }
}
