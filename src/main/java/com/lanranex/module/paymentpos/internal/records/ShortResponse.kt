package com.lanranex.module.paymentpos.internal.records

/** Response of type 159: two fixed-width text fields. */
internal class ShortResponse : BaseResponse(159, 1) {
    private val firstLength = 5
    private var firstText = ""
    val firstField: String get() = firstText

    private val secondLength = 100
    private var secondText = ""
    val secondField: String get() = secondText

    fun setFirstField(value: String) { firstText = checkLength(value, firstLength) }
    fun setSecondField(value: String) { secondText = checkLength(value, secondLength) }

    /**
     * Parsing goes through the setters, so parsed text gets the same width checks as values set
     * directly. The payload needs at least 105 bytes: 5 and then 100.
     */
    override fun parse(bytes: ByteArray) {
        setFirstField(readField(bytes, 0, firstLength))
        setSecondField(readField(bytes, firstLength, secondLength))
    }
}
