/*
 * Serializable mutable holder for one card read, with fields defaulting to empty or false.
 */
package com.lanranex.module.paymentpos

import kotlinx.serialization.Serializable

@Serializable
class CardReadData {
    var readingType = ReadingType.NONE
    var isExpiredCard = false
    var cardBIN = ""
    var serviceCode = ""
    var track1 = ""
    var track2 = ""
}
