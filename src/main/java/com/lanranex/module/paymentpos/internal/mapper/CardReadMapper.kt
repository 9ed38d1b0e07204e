package com.lanranex.module.paymentpos.internal.mapper

import com.lanranex.module.paymentpos.CardReadData
import com.lanranex.module.paymentpos.internal.mapper.ReadingTypeMapper.toReadingType
import com.lanranex.module.paymentpos.internal.transaction.AccountInfo

internal object CardReadMapper {
    fun toCardReadData(info: AccountInfo) = CardReadData().apply {
        readingType = info.mode.toReadingType()
        isExpiredCard = info.approved
        cardBIN = info.pan
        serviceCode = info.track2
        track1 = info.expiry
        track2 = info.holder
    }
}
