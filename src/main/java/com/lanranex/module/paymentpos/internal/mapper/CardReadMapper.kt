/*
 * Copies the card fields of an AccountInfo into a new public CardReadData, converting the entry
 * mode through ReadingTypeMapper.
 */
package com.lanranex.module.paymentpos.internal.mapper

import com.lanranex.module.paymentpos.CardReadData
import com.lanranex.module.paymentpos.internal.mapper.ReadingTypeMapper.toReadingType
import com.lanranex.module.paymentpos.internal.transaction.AccountInfo

internal object CardReadMapper {
    fun toCardReadData(info: AccountInfo) = CardReadData().apply {
        readingType = info.mode.toReadingType()
        isExpiredCard = info.isExpiredCard
        // cardBIN is filled from pan as it stands.
        cardBIN = info.pan
        serviceCode = info.serviceCode
        track1 = info.track1
        track2 = info.track2
    }
}
