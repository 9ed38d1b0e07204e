package com.lanranex.module.paymentpos.internal.messages

/** Prompts of a contactless authorization. */
internal object AuthPrompt {
    /** How a contactless card must be presented again: chip, repeated tap, or tap with PIN. */
    enum class EntryMode { TAP_CHIP, TAP_REPEAT, TAP_WITH_PIN }
}
