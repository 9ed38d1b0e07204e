/*
 * Builds plain-text receipts for a transaction from data and language, putting each line through
 * TextFormatter. An accepted ticket stacks fixed sections separated by blank lines. Then comes a
 * validation block chosen by data.cvmMethod, data.dccMessage and data.terminalType, and after it a
 * copy label and an optional donation section. A denied ticket shares most of the opening sections
 * but ends with the denied section. Both builders return a String typed as Any.
 */
package com.lanranex.module.paymentpos.internal.ticket

import com.lanranex.module.paymentpos.internal.model.CardholderVerification
import com.lanranex.module.paymentpos.internal.model.EntryMode
import com.lanranex.module.paymentpos.internal.model.LogLevel
import com.lanranex.module.paymentpos.internal.model.ReceiptRequest
import com.lanranex.module.paymentpos.internal.model.TransactionKind
import com.lanranex.module.paymentpos.internal.defaults.SignatureRules
import com.lanranex.module.paymentpos.internal.events.Logger
import com.lanranex.module.paymentpos.internal.localization.Localizer
import com.lanranex.module.paymentpos.internal.localization.MessageKey
import com.lanranex.module.paymentpos.internal.transaction.Transaction

/**
 * params may be null; it is passed on unchanged to TicketBuilder along with the transaction.
 */
internal class TextTicket(transaction: Transaction, params: HashMap<String, String>?) : TicketBuilder<Any>(transaction, params) {

    /**
     * Only logs; the ticket text comes from the build methods.
     */
    override fun beginTicket() {
        Logger.log(LogLevel.Info, "Generating text tickets")
    }

    override fun endTicket() {
        Logger.log(LogLevel.Info, "Text tickets generated")
    }

    /**
     * Each of the first five sections is followed by one blank line before the validation block.
     */
    override fun buildAcceptedTicket(receiptRequest: ReceiptRequest): Any {
        val sb = StringBuilder()

        sb.append(buildMerchantHeader())
        sb.append(TextFormatter.newLine())

        sb.append(buildCardSection(true))
        sb.append(TextFormatter.newLine())

        sb.append(buildTransactionTitle())
        sb.append(TextFormatter.newLine())

        // The authorization section appears only on accepted tickets; the denied ticket skips it.
        sb.append(buildAuthorizationSection())
        sb.append(TextFormatter.newLine())

        sb.append(buildDccSection())
        sb.append(TextFormatter.newLine())

        // The whole validation block depends on isPrintable(receiptRequest). When it is false, nothing is
        // added here, not even the trailing blank line.
        val validation = buildString {
            if (isPrintable(receiptRequest)) {
                // A cvmMethod not listed below adds nothing but the closing blank line.
                when (data.cvmMethod) {
                    CardholderVerification.WITH_PIN_SIGNATURE_NOT_NECESSARY -> {
                        // The PIN line prints first, whatever data.dccMessage holds.
                        append(TextFormatter.center(Localizer.translate(MessageKey.TICKETS_VALIDATION_METHOD_TRANSACTION_WITH_PIN, language)))
                        // With a null or empty data.dccMessage, only the "signature not necessary"
                        // line can print, and it is left out when terminalType has the special prefix.
                        // Otherwise the full signature box is added.
                        if (data.dccMessage.isNullOrEmpty()) {
                            if (!SignatureRules.isSpecialPrefix(data.terminalType)) {
                                append(TextFormatter.center(Localizer.translate(MessageKey.TICKETS_VALIDATION_METHOD_SIGNATURE_NOT_NECESSARY, language)))
                            }
                        } else {
                            append(buildSignatureSection())
                        }
                    }
                    // A device-verified PIN always prints both lines. The signature box is added
                    // only when data.dccMessage is non-empty.
                    CardholderVerification.WITH_PIN_NO_SIGNATURE_VERIFIED_BY_DEVICE -> {
                        append(TextFormatter.center(Localizer.translate(MessageKey.TICKETS_VALIDATION_METHOD_TRANSACTION_WITH_PIN, language)))
                        append(TextFormatter.center(Localizer.translate(MessageKey.TICKETS_VALIDATION_METHOD_DEVICE_VERIFIED, language)))
                        if (!data.dccMessage.isNullOrEmpty()) {
                            append(buildSignatureSection())
                        }
                    }
                    // Both values print the signature section, and only WITH_PIN_REQUEST_SIGNATURE
                    // adds the PIN line above it. For a terminalType with the special prefix the
                    // section is empty, so the PIN line may print alone.
                    CardholderVerification.WITH_PIN_REQUEST_SIGNATURE,
                    CardholderVerification.REQUEST_SIGNATURE -> {
                        if (data.cvmMethod == CardholderVerification.WITH_PIN_REQUEST_SIGNATURE) {
                            append(TextFormatter.center(Localizer.translate(MessageKey.TICKETS_VALIDATION_METHOD_TRANSACTION_WITH_PIN, language)))
                        }
                        append(buildSignatureSection())
                    }
                    CardholderVerification.NO_PIN_NO_SIGNATURE -> {
                        // The contactless line depends only on these four entry modes; any other
                        // mode adds no line here, and the dccMessage check below runs either way.
                        when (data.readingType) {
                            EntryMode.CONTACTLESS_MAGSTRIPE,
                            EntryMode.CONTACTLESS_CHIP,
                            EntryMode.NFC_MAGSTRIPE,
                            EntryMode.NFC_CHIP -> {
                                append(TextFormatter.center(Localizer.translate(MessageKey.TICKETS_CONTACTLESS_TRANSACTION, language)))
                            }
                            else -> {}
                        }
                        if (data.dccMessage.isNullOrEmpty()) {
                            if (!SignatureRules.isSpecialPrefix(data.terminalType)) {
                                append(TextFormatter.center(Localizer.translate(MessageKey.TICKETS_VALIDATION_METHOD_SIGNATURE_NOT_NECESSARY, language)))
                            }
                        } else {
                            append(buildSignatureSection())
                        }
                    }
                }
                // This blank line is added whenever the ticket is printable, even if the when
                // added nothing.
                append(TextFormatter.newLine())
            }
        }
        sb.append(validation)

        // The additional info follows the same data.dccMessage condition that controls the signature
        // box.
        if (!data.dccMessage.isNullOrEmpty()) {
            sb.append(buildAdditionalInfo())
            sb.append(TextFormatter.newLine())
        }

        // The copy label always prints on accepted tickets, after the optional additional info.
        sb.append(buildCopyLabel(receiptRequest))

        // The donation section goes last, after a blank line, and only when data.donationResult is
        // set; nothing follows it.
        if (data.donationResult != null) {
            sb.append(TextFormatter.newLine())
            sb.append(buildDonationSection())
        }

        return sb.toString()
    }

    /**
     * Same opening sections as the accepted ticket minus the authorization section, then the
     * denied section with no trailing blank line. No validation, additional info, copy label or
     * donation is added.
     */
    override fun buildDeniedTicket(): Any {
        val sb = StringBuilder()
        sb.append(buildMerchantHeader())
        sb.append(TextFormatter.newLine())
        sb.append(buildCardSection(true))
        sb.append(TextFormatter.newLine())
        sb.append(buildTransactionTitle())
        sb.append(TextFormatter.newLine())
        sb.append(buildDccSection())
        sb.append(TextFormatter.newLine())
        sb.append(buildDeniedSection())
        return sb.toString()
    }

    /**
     * This returns an empty string for a terminalType with the special prefix. Callers that skip the
     * prefix check therefore still print no box.
     */
    private fun buildSignatureSection(): String {
        return buildString {
            if (!SignatureRules.isSpecialPrefix(data.terminalType)) {
                // For these four transaction kinds the box carries the commerce signature label;
                // e.g. REFUND gets TICKETS_COMMERCE_SIGNATURE, and every other data.type gets the
                // client label.
                val needsCopy = listOf(
                    TransactionKind.REFUND,
                    TransactionKind.PREAUTHORIZATION_CONFIRMATION,
                    TransactionKind.PREAUTHORIZATION_SUBSTITUTION,
                    TransactionKind.PREAUTHORIZATION_CANCELLATION,
                ).contains(data.type)

                if (needsCopy) {
                    append(TextFormatter.center(Localizer.translate(MessageKey.TICKETS_COMMERCE_SIGNATURE, language)))
                } else {
                    append(TextFormatter.center(Localizer.translate(MessageKey.TICKETS_CLIENT_SIGNATURE, language)))
                }
                append(TextFormatter.separatorLine("-"))
                // Four blank lines between the two 32-dash rules give the box six lines in all.
                append(TextFormatter.newLine()) // Blank lines for signature
                append(TextFormatter.newLine())
                append(TextFormatter.newLine())
                append(TextFormatter.newLine())
                append(TextFormatter.separatorLine("-"))
            }
        }
    }
}
