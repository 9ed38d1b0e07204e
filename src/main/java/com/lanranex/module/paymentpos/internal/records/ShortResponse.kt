/*
 * Holds a type 159, subtype 1 response made of a 5-byte code and a 100-byte description. parse
 * routes both slices through the public setters, so parsed values and directly set values pass the
 * same checkLength at the same width.
 */
package com.lanranex.module.paymentpos.internal.records

/** Response of type 159: two fixed-width text fields. */
internal class ShortResponse : BaseResponse(159, 1) {
    private val deniedCodeLength = 5
    private var deniedCodeText = ""
    val deniedCode: String get() = deniedCodeText

    private val deniedDescriptionLength = 100
    private var deniedDescriptionText = ""
    val deniedDescription: String get() = deniedDescriptionText

    fun setDeniedCode(value: String) { deniedCodeText = checkLength(value, deniedCodeLength) }
    fun setDeniedDescription(value: String) { deniedDescriptionText = checkLength(value, deniedDescriptionLength) }

    override fun parse(bytes: ByteArray) {
        setDeniedCode(readField(bytes, 0, deniedCodeLength))
        setDeniedDescription(readField(bytes, deniedCodeLength, deniedDescriptionLength))
    }
}
