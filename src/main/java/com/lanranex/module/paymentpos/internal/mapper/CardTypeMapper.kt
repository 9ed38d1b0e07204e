/*
 * Converts both ways between the internal AccountType and the public CardType by constant name, so
 * both must keep the same names.
 */
package com.lanranex.module.paymentpos.internal.mapper

import com.lanranex.module.paymentpos.CardType
import com.lanranex.module.paymentpos.internal.model.AccountType

internal object CardTypeMapper {
    fun AccountType.toCardType() = CardType.valueOf(name)

    fun CardType.toCardTypeCode() = AccountType.valueOf(name)

    @JvmName("cardTypeOf")
    fun toCardType(type: AccountType) = type.toCardType()

    @JvmName("cardTypeCodeOf")
    fun toCardTypeCode(type: CardType) = type.toCardTypeCode()
}
