/*
 * Decides which CardholderVerification applies from the transaction kind, the entry mode, the CVM
 * results hex string and a PIN flag, and turns that into a yes/no signature decision.
 * transactionCode builds its short code from the verification already stored on a Transaction and
 * does not recompute it. The remaining helpers map transaction kinds to message types and test
 * entry-mode/card-number and two-digit code membership.
 */
package com.lanranex.module.paymentpos.internal.defaults

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.types.MessageTransactionType
import com.lanranex.module.paymentpos.internal.model.CardholderVerification
import com.lanranex.module.paymentpos.internal.model.EntryMode
import com.lanranex.module.paymentpos.internal.model.TransactionKind
import com.lanranex.module.paymentpos.internal.transaction.Transaction

/**
 * Signature-determination rules for card transactions.
 */
internal object SignatureRules {

    /** Resolves the cardholder-verification / signature method. */
    @JvmStatic
    fun resolveSignature(type: TransactionKind, entryMode: EntryMode, cvmResults: String, pinVerified: Boolean): CardholderVerification =
        when (type) {
            // Only these five kinds are evaluated. Because toTransactionType lists seven kinds
            // with no else, the outer else here catches exactly REVERSAL and
            // PREAUTHORIZATION_CANCELLATION, and both get NO_PIN_NO_SIGNATURE.
            TransactionKind.SALE,
            TransactionKind.REFUND,
            TransactionKind.PREAUTHORIZATION,
            TransactionKind.PREAUTHORIZATION_CONFIRMATION,
            TransactionKind.PREAUTHORIZATION_SUBSTITUTION ->
                when (entryMode) {
                    // cvmResults is ignored here, and only pinVerified decides.
                    EntryMode.MAGSTRIPE ->
                        if (pinVerified) CardholderVerification.WITH_PIN_SIGNATURE_NOT_NECESSARY
                        else CardholderVerification.REQUEST_SIGNATURE
                    EntryMode.MANUAL -> CardholderVerification.REQUEST_SIGNATURE
                    EntryMode.CHIP, EntryMode.NFC_CHIP, EntryMode.CONTACTLESS_CHIP ->
                        if (cvmResults.length < 6) {
                            // Under six characters there is no third byte to read, so a signature
                            // is requested.
                            CardholderVerification.REQUEST_SIGNATURE
                        } else {
                            // Low six bits of the first hex byte select the method; the third hex byte is the result.
                            val cvmCode = PosMessage.hexToBytes(cvmResults.substring(0, 2))[0].toInt() and 0x3f
                            // For example, "420302" gives cvmCode 0x42 and 0x3f = 2 and returns
                            // WITH_PIN_SIGNATURE_NOT_NECESSARY. "010001" gives code 1 with result
                            // 1 and returns REQUEST_SIGNATURE.
                            val cvmResult = PosMessage.hexToBytes(cvmResults.substring(4, 6))[0].toInt()
                            // Codes are compared after masking, so first bytes 0x01 and 0x41 both
                            // land on case 1.
                            when (cvmCode) {
                                1, 4 ->
                                    if (cvmResult == 1) CardholderVerification.REQUEST_SIGNATURE
                                    else CardholderVerification.WITH_PIN_SIGNATURE_NOT_NECESSARY
                                2 -> CardholderVerification.WITH_PIN_SIGNATURE_NOT_NECESSARY
                                3, 5 ->
                                    if (cvmResult == 1) CardholderVerification.REQUEST_SIGNATURE
                                    else CardholderVerification.WITH_PIN_REQUEST_SIGNATURE
                                30 -> CardholderVerification.REQUEST_SIGNATURE
                                31 -> CardholderVerification.NO_PIN_NO_SIGNATURE
                                63 ->
                                    if (cvmResult == 1) CardholderVerification.REQUEST_SIGNATURE
                                    else CardholderVerification.NO_PIN_NO_SIGNATURE
                                // 48 is 0x30 after masking, so first bytes 30, 70, B0 or F0 reach
                                // here, but the startsWith tests need the literal "30FF" prefix.
                                // "30FF02" gives WITH_PIN_SIGNATURE_NOT_NECESSARY on contact CHIP
                                // and WITH_PIN_NO_SIGNATURE_VERIFIED_BY_DEVICE on NFC or
                                // contactless chip.
                                48 -> when {
                                    cvmResults.startsWith("30FF02") ->
                                        if (entryMode != EntryMode.CONTACTLESS_CHIP && entryMode != EntryMode.NFC_CHIP)
                                            CardholderVerification.WITH_PIN_SIGNATURE_NOT_NECESSARY
                                        else CardholderVerification.WITH_PIN_NO_SIGNATURE_VERIFIED_BY_DEVICE
                                    cvmResults.startsWith("30FF01") -> CardholderVerification.REQUEST_SIGNATURE
                                    else -> CardholderVerification.REQUEST_SIGNATURE
                                }
                                else -> CardholderVerification.REQUEST_SIGNATURE
                            }
                        }
                    EntryMode.NFC_MAGSTRIPE, EntryMode.CONTACTLESS_MAGSTRIPE -> when {
                        // The length test runs before the prefix tests, so a bare "1F" of two
                        // characters still yields REQUEST_SIGNATURE.
                        cvmResults.length < 6 -> CardholderVerification.REQUEST_SIGNATURE
                        cvmResults.startsWith("1F") -> CardholderVerification.NO_PIN_NO_SIGNATURE
                        // Prefixes are matched as raw text here, with no masking. Only
                        // NFC_MAGSTRIPE gets the device-verified result, while
                        // CONTACTLESS_MAGSTRIPE gets WITH_PIN_SIGNATURE_NOT_NECESSARY. This
                        // differs from the chip branch, where both contactless modes get the
                        // device-verified result.
                        cvmResults.startsWith("30FF02") ->
                            if (entryMode == EntryMode.NFC_MAGSTRIPE) CardholderVerification.WITH_PIN_NO_SIGNATURE_VERIFIED_BY_DEVICE
                            else CardholderVerification.WITH_PIN_SIGNATURE_NOT_NECESSARY
                        cvmResults.startsWith("30FF01") -> CardholderVerification.REQUEST_SIGNATURE
                        cvmResults.startsWith("02") -> CardholderVerification.WITH_PIN_SIGNATURE_NOT_NECESSARY
                        cvmResults.startsWith("1EFF00") -> CardholderVerification.REQUEST_SIGNATURE
                        else -> CardholderVerification.REQUEST_SIGNATURE
                    }
                    // The inner when has no else, so any new EntryMode value needs a branch here
                    // before it compiles.
                    EntryMode.NONE -> CardholderVerification.REQUEST_SIGNATURE
                }
            else -> CardholderVerification.NO_PIN_NO_SIGNATURE
        }

    /** Whether a signature is required. */
    fun requiresSignature(
        type: TransactionKind,
        entryMode: EntryMode,
        cvmResults: String,
        pinVerified: Boolean,
        skipSignature: Boolean,
    ): Boolean {
        // The verification is resolved even when skipSignature then forces false.
        val verification = resolveSignature(type, entryMode, cvmResults, pinVerified)
        if (skipSignature) return false
        // There is no else, so every CardholderVerification value must be classed here. Only the
        // two signature-requesting values return true.
        return when (verification) {
            CardholderVerification.WITH_PIN_REQUEST_SIGNATURE,
            CardholderVerification.REQUEST_SIGNATURE -> true
            CardholderVerification.WITH_PIN_SIGNATURE_NOT_NECESSARY,
            CardholderVerification.WITH_PIN_NO_SIGNATURE_VERIFIED_BY_DEVICE,
            CardholderVerification.NO_PIN_NO_SIGNATURE -> false
        }
    }

    /** Short transaction code from direction, entry mode and verification, e.g. "OCF" (sale, chip, signature). */
    @JvmStatic
    fun transactionCode(transaction: Transaction): String {
        // Every kind except REFUND, including reversals and preauthorizations, is coded "O".
        val direction = if (transaction.type == TransactionKind.REFUND) "D" else "O"
        // transaction.readingType is matched as an EntryMode, and any mode not listed gives "*".
        val entryCode = when (transaction.readingType) {
            EntryMode.MAGSTRIPE, EntryMode.NFC_MAGSTRIPE, EntryMode.CONTACTLESS_MAGSTRIPE -> "B"
            EntryMode.MANUAL -> "M"
            EntryMode.CHIP, EntryMode.NFC_CHIP, EntryMode.CONTACTLESS_CHIP -> "C"
            else -> "*"
        }
        // WITH_PIN_NO_SIGNATURE_VERIFIED_BY_DEVICE and NO_PIN_NO_SIGNATURE both fall to "*", so
        // they give the same code.
        val verificationCode = when (transaction.cvmMethod) {
            CardholderVerification.WITH_PIN_REQUEST_SIGNATURE -> "PF"
            CardholderVerification.REQUEST_SIGNATURE -> "F"
            CardholderVerification.WITH_PIN_SIGNATURE_NOT_NECESSARY -> "P"
            else -> "*"
        }
        // The result is three or four characters long. For example, a refund read by magstripe
        // with WITH_PIN_REQUEST_SIGNATURE yields "DBPF".
        return direction + entryCode + verificationCode
    }

    /** Contactless-card prefix check ("4..." card on a contactless entry mode). */
    @JvmStatic
    fun isContactlessCard(entryMode: EntryMode, cardNumber: String): Boolean =
        (entryMode == EntryMode.CONTACTLESS_CHIP || entryMode == EntryMode.CONTACTLESS_MAGSTRIPE
                || entryMode == EntryMode.NFC_MAGSTRIPE || entryMode == EntryMode.NFC_CHIP) &&
            cardNumber.startsWith("4")

    /** Maps a transaction type onto its [MessageTransactionType]. */
    @JvmStatic
    fun toTransactionType(type: TransactionKind): MessageTransactionType = when (type) {
        // There is no else branch, so a new TransactionKind value fails to compile until it is
        // mapped here.
        TransactionKind.SALE -> MessageTransactionType.SALE
        TransactionKind.REFUND -> MessageTransactionType.REFUND
        TransactionKind.PREAUTHORIZATION -> MessageTransactionType.PREAUTHORIZATION
        TransactionKind.PREAUTHORIZATION_CONFIRMATION -> MessageTransactionType.PREAUTHORIZATION_CONFIRMATION
        TransactionKind.PREAUTHORIZATION_SUBSTITUTION -> MessageTransactionType.PREAUTHORIZATION_SUBSTITUTION
        // These last two kinds map one-to-one here, although resolveSignature sends both through
        // its outer else.
        TransactionKind.REVERSAL -> MessageTransactionType.REVERSAL
        TransactionKind.PREAUTHORIZATION_CANCELLATION -> MessageTransactionType.PREAUTHORIZATION_CANCELLATION
    }

    /** True for the two-digit codes 14-16, 24-26 and 34-36. */
    @JvmStatic
    fun isSpecialPrefix(terminalType: String): Boolean = terminalType in arrayOf(
        "14", "15", "16", "24", "25", "26", "34", "35", "36",
    )
}
