package com.lanranex.module.paymentpos.internal.localization

/**
 * A localized message: one entry of [MessageKey] or of a language enum such as [EnglishMessages].
 */
internal interface Messages {
    /** Returns the text of this message in the language of its enum. */
    fun text(): String
}
