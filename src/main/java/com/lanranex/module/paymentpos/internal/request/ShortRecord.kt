/*
 * Builds the payload for ref 0xA3 and type 2 from four strings of widths 2, 4, 9 and 4, which sum
 * to 19. Each string goes through a length-checked setter, and encode() appends them in
 * declaration order.
 */
package com.lanranex.module.paymentpos.internal.request

import com.lanranex.module.paymentpos.internal.codec.PosMessage

class ShortRecord : BaseRequest(ref = 0xA3, type = 2) {
    private val firstLength = 2; private var firstValue = ""
    private val secondLength = 4; private var secondValue = ""
    private val thirdLength = 9; private var thirdValue = ""
    private val fourthLength = 4; private var fourthValue = ""

    /**
     * An overlong value is replaced by "", so setFirstValue("123") against width 2 stores an empty
     * string.
     */
    fun setFirstValue(value: String) { firstValue = checkLength(value, firstLength) }
    fun setSecondValue(value: String) { secondValue = checkLength(value, secondLength) }
    fun setThirdValue(value: String) { thirdValue = checkLength(value, thirdLength) }
    fun setFourthValue(value: String) { fourthValue = checkLength(value, fourthLength) }

    override fun encode(): ByteArray = ByteArray(0) +
            PosMessage.encodeFixed(firstValue, firstLength) +
            PosMessage.encodeFixed(secondValue, secondLength) +
            PosMessage.encodeFixed(thirdValue, thirdLength) +
            PosMessage.encodeFixed(fourthValue, fourthLength)
}
