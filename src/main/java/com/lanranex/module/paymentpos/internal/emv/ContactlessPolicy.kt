/*
 * Decides whether a card tap may continue as contactless and which tap entry mode to report. Both
 * public checks use the card entry code and the issuer brand. For VISA cards they also use the
 * first two bytes of tag 9F6E in the track data, which classifyTapStatus sorts into TAP_CHIP,
 * TAP_REPEAT or NONE.
 */
package com.lanranex.module.paymentpos.internal.emv

import com.lanranex.module.paymentpos.internal.types.CardInterface
import com.lanranex.module.paymentpos.internal.types.Level
import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.messages.DataMessage
import com.lanranex.module.paymentpos.internal.message.Transaction
import com.lanranex.module.paymentpos.internal.tlv.TapStatus
import com.lanranex.module.paymentpos.internal.messages.AuthPrompt
import kotlin.experimental.and
import kotlin.experimental.inv

internal object ContactlessPolicy {

    /**
     * Only entry codes 0195 and 0196 pass the contactless check; resolveTapMode reports TAP_REPEAT
     * for any other code.
     */
    private val SUPPORTED_MODES = setOf("0195", "0196")

    /**
     * A VISA card on code 0195 is refused only when 9F6E classifies as NONE, for example 0100; a
     * missing tag counts as TAP_CHIP and is allowed.
     */
    fun isContactlessAllowed(transaction: Transaction, dataMessage: DataMessage?): Boolean =
        transaction.isContactlessRequested && transaction.card.entry.isContactlessCapable &&
            SUPPORTED_MODES.contains(transaction.card.entry.entryCode) &&
            transaction.terminal.profile.hasContactless() &&
            transaction.terminal.profile.level == Level.NONE &&
            (transaction.card.entry.entryCode == "0196" ||
                transaction.card.issuer.brand != "VISA" ||
                classifyTapStatus(dataMessage?.trackData?.get("9F6E")) != TapStatus.NONE)

    private fun classifyTapStatus(value: String?): TapStatus {
        if (value == null || value.length < 4) return TapStatus.TAP_CHIP
        val status = PosMessage.hexToBytes(value.substring(0, 4))
        // The first matching check wins: 0080 gives TAP_CHIP because the low five bits of its
        // first byte are zero, while 1F02 gives TAP_REPEAT because bit 0x02 of its second byte is
        // set.
        if (status[0] and 0x1F == 0x00.toByte()) return TapStatus.TAP_CHIP
        if (status[1] and 0x02 == 0x02.toByte()) return TapStatus.TAP_REPEAT
        // The inverted mask is 0x80, so this matches a second byte with its top bit set, for
        // example 0180.
        if (status[1] and 0x7F.toByte().inv() == 0x80.toByte()) return TapStatus.TAP_REPEAT
        return TapStatus.NONE
    }

    fun resolveTapMode(transaction: Transaction, dataMessage: DataMessage?): AuthPrompt.EntryMode = when {
        transaction.card.entry.entryCode == "0196" -> AuthPrompt.EntryMode.TAP_WITH_PIN
        transaction.card.entry.entryCode == "0195" ->
            if (transaction.card.issuer.brand != "VISA") AuthPrompt.EntryMode.TAP_CHIP
            else when (transaction.card.issuer.interfaceType) {
                CardInterface.CONTACTLESS_MAGSTRIPE, CardInterface.NFC_MAGSTRIPE -> AuthPrompt.EntryMode.TAP_CHIP
                // Both TAP_REPEAT and NONE from the classifier end as TAP_REPEAT here; only a
                // TAP_CHIP result, including a missing tag, keeps the chip mode.
                CardInterface.CONTACTLESS_CHIP, CardInterface.NFC_CHIP ->
                    if (classifyTapStatus(dataMessage?.trackData?.get("9F6E")) == TapStatus.TAP_CHIP)
                        AuthPrompt.EntryMode.TAP_CHIP else AuthPrompt.EntryMode.TAP_REPEAT
                else -> AuthPrompt.EntryMode.TAP_REPEAT
            }
        else -> AuthPrompt.EntryMode.TAP_REPEAT
    }
}
