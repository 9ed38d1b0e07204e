/*
 * Converts between the internal EntryMode and the public ReadingType in both directions by
 * constant name, so the two enums must list the same names.
 */
package com.lanranex.module.paymentpos.internal.mapper

import com.lanranex.module.paymentpos.ReadingType
import com.lanranex.module.paymentpos.internal.model.EntryMode

internal object ReadingTypeMapper {
    fun EntryMode.toReadingType() = ReadingType.valueOf(name)

    fun ReadingType.toReadingTypeCode() = EntryMode.valueOf(name)

    @JvmName("readingTypeOf")
    fun toReadingType(mode: EntryMode) = mode.toReadingType()

    @JvmName("readingTypeCodeOf")
    fun toReadingTypeCode(type: ReadingType) = type.toReadingTypeCode()
}
