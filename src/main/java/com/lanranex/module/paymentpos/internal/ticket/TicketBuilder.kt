/*
 * Turns a finished Transaction into a receipt of the subclass's output type T. buildTicket first
 * calls beginTicket, then rejects kinds that have no ticket. It then hands off to the subclass's
 * accepted or denied builder and closes with endTicket. The subclass builders assemble their
 * output from the protected section helpers. Each helper returns a String built from fields of
 * data, with labels translated by Localizer into the configured language and laid out by
 * TextFormatter. The only shared state is data and language, both set at construction. Any
 * exception during building is logged at Error level and becomes a null result.
 */
package com.lanranex.module.paymentpos.internal.ticket

import com.lanranex.module.paymentpos.internal.events.Logger
import com.lanranex.module.paymentpos.internal.localization.Localizer
import com.lanranex.module.paymentpos.internal.localization.MessageKey
import com.lanranex.module.paymentpos.internal.model.TicketParameter
import com.lanranex.module.paymentpos.internal.model.EntryMode
import com.lanranex.module.paymentpos.internal.model.LogLevel
import com.lanranex.module.paymentpos.internal.model.ReceiptRequest
import com.lanranex.module.paymentpos.internal.model.ResultStatus
import com.lanranex.module.paymentpos.internal.model.TransactionKind
import com.lanranex.module.paymentpos.internal.transaction.Transaction
import com.lanranex.module.paymentpos.internal.codec.formatDateTime
import kotlin.math.sign

/**
 * Builder abstract base class for payment receipts (tickets).
 *
 * Defines the template method pattern: `buildTicket()` orchestrates the assembly
 * of a receipt by calling abstract extension points that concrete implementations
 * fill in.
 *
 * @param T          The type returned by the ticket builder methods.
 * @param data       The completed transaction to print.
 * @param languages  Optional language map for localized output.
 */
internal abstract class TicketBuilder<T>(
    protected val data: Transaction,
    private val languages: HashMap<String, String>?,
) {
    /**
     * Read once at construction under the key TicketParameter.LANGUAGE.name. It is null when the
     * map is null or has no such key, and that null is passed as-is to every Localizer.translate
     * call below.
     */
    val language: String? = languages?.get(TicketParameter.LANGUAGE.name)

    /**
     * Returns null in two cases: the type is not in the set below, or any step throws. A
     * transaction that was not accepted gets the denied ticket for either receipt.
     */
    fun buildTicket(receiptRequest: ReceiptRequest): T? {
        return try {
            // This hook runs before the kind check. For a kind with no ticket, beginTicket has
            // been called but endTicket is not, because the early return below skips it.
            this.beginTicket()

            val transaction = this.data

            // Six kinds get a ticket. The set is rebuilt on each call. Any other kind is logged at
            // Info level and ends the build with null, without reaching the catch.
            if (!setOf(TransactionKind.SALE, TransactionKind.REFUND,
                    TransactionKind.PREAUTHORIZATION, TransactionKind.PREAUTHORIZATION_CONFIRMATION,
                    TransactionKind.PREAUTHORIZATION_CANCELLATION,
                    TransactionKind.PREAUTHORIZATION_SUBSTITUTION).contains(transaction.type)) {
                Logger.log(LogLevel.Info, "Transaction type has no ticket")
                return null
            }

            // A non-accepted transaction gets the denied ticket, for the commerce and the
            // cardholder receipt alike.
            val ticket = if (transaction.result == ResultStatus.ACCEPTED) {
                // Only ResultStatus.ACCEPTED takes this branch. Every other result value goes to
                // buildDeniedTicket, which receives no receiptRequest.
                this.buildAcceptedTicket(receiptRequest)
            } else {
                this.buildDeniedTicket()
            }

            // This runs whenever no exception occurred. A throw in
            // either build step skips it.
            this.endTicket()

            // The value of the try expression, so the ticket is returned only after endTicket has
            // completed.
            ticket
        } catch (e: Exception) {
            // A null exception message is logged as the text "null", because toString on a null
            // String? gives that.
            Logger.log(LogLevel.Error, e.message.toString())
            null
        }
    }

    /** Called at the start of ticket building. */
    protected abstract fun beginTicket()

    /** Called at the end of ticket building. */
    protected abstract fun endTicket()

    /**
     * Builds the ticket for an [ResultStatus.ACCEPTED] transaction.
     *
     * @param receiptRequest Which receipt variant is requested.
     * @return T  The assembled receipt in the implementation-specific format.
     */
    protected abstract fun buildAcceptedTicket(receiptRequest: ReceiptRequest): T

    /**
     * Builds the ticket for a transaction that was not accepted.
     *
     * @return T  The assembled receipt in the implementation-specific format.
     */
    protected abstract fun buildDeniedTicket(): T

    /**
     * Each commerce line (name, address, town, province) is appended only when non-empty, in that
     * order. Two rows follow unconditionally: commerce number with serial number, then date with
     * time. Both date and time come from the same timestamp, using the two patterns below.
     */
    protected fun buildMerchantHeader(): String {
        val builder = StringBuilder()
        val transaction = this.data
        val dateFormat = "dd/MM/yyyy"
        val timeFormat = "HH:mm:ss"
        if (transaction.commerceName.isNotEmpty()) {
            builder.append(TextFormatter.withNewlines(transaction.commerceName))
        }
        if (transaction.commerceAddress.isNotEmpty()) {
            builder.append(TextFormatter.withNewlines(transaction.commerceAddress))
        }
        if (transaction.commerceTown.isNotEmpty()) {
            builder.append(TextFormatter.withNewlines(transaction.commerceTown))
        }
        if (transaction.commerceProvince.isNotEmpty()) {
            builder.append(TextFormatter.withNewlines(transaction.commerceProvince))
        }
        val tick1 = Localizer.translate(MessageKey.TICKETS_COMMERCE_FUC, this.language)
        // The translated label is joined straight to the value with no separator. Any spacing
        // between them must come from the translation text.
        val val1 = tick1 + transaction.commerceNumber
        val tick2 = Localizer.translate(MessageKey.TICKETS_DEVICE_SERIAL_NUMBER, this.language)
        val val2 = tick2 + transaction.serialNumber
        builder.append(TextFormatter.formatRow(val1, val2))
        val tick3 = Localizer.translate(MessageKey.TICKETS_DATE, this.language)
        val val3 = tick3 + transaction.timestamp.formatDateTime(dateFormat)
        val tick4 = Localizer.translate(MessageKey.TICKETS_TIME, this.language)
        val val4 = tick4 + transaction.timestamp.formatDateTime(timeFormat)
        builder.append(TextFormatter.formatRow(val3, val4))
        return builder.toString()
    }

    /**
     * Each part is appended only when its field is non-empty: cardholder name, AID row, masked PAN
     * row, transaction number row. The contactless line is decided by readingType alone.
     */
    protected fun buildCardSection(flag: Boolean): String {
        val builder = StringBuilder()
        val transaction = this.data
        if (transaction.cardCardholderName.isNotEmpty()) {
            builder.append(TextFormatter.withNewlines(transaction.cardCardholderName))
        }
        if (transaction.cardAID.isNotEmpty()) {
            builder.append(TextFormatter.formatRow(transaction.cardAID,
                transaction.cardAIDLabel))
        }
        if (transaction.cardPAN.isNotEmpty()) {
            var pan = transaction.cardPAN
            // Mask everything except the last four characters
            if (pan.length > 4) {
                // For a 10-character PAN "1234567890", this gives 6 stars plus "7890", i.e.
                // "******7890". A PAN of four or fewer characters fails the length check and
                // prints unchanged.
                pan = "*".repeat(pan.length - 4) + pan.substring(pan.length - 4)
            }
            builder.append(TextFormatter.formatRow(pan, transaction.cardSequenceNumber))
        }
        if (transaction.transactionNumber.isNotEmpty()) {
            val tick = Localizer.translate(MessageKey.TICKETS_TRANSACTION_NUMBER, this.language)
            builder.append(TextFormatter.formatRow(tick, transaction.transactionNumber))
        }
        // Any other entry mode falls to the empty else, so no entry-mode line is appended.
        when (transaction.readingType) {
            // Only contactless and NFC entry modes get this line. The "VISA " prefix is added only
            // when the transaction is VISA contactless.
            EntryMode.CONTACTLESS_CHIP, EntryMode.CONTACTLESS_MAGSTRIPE,
            EntryMode.NFC_CHIP, EntryMode.NFC_MAGSTRIPE -> {
                val extBuilder = StringBuilder()
                if (transaction.isVISAContactless) {
                    extBuilder.append("VISA ")
                }
                extBuilder.append("CONTACTLESS")
                builder.append(TextFormatter.withNewlines(extBuilder.toString()))
            }
            else -> {}
        }
        return builder.toString()
    }

    protected fun buildTransactionTitle(): String {
        val builder = StringBuilder()
        val transaction = this.data
        // The key name is built from the kind's name, e.g. SALE looks up TICKETS_SALE. If
        // MessageKey has no such entry, Enum.valueOf throws IllegalArgumentException, and
        // buildTicket catches it and returns null.
        val tick = Localizer.translate(MessageKey.valueOf("TICKETS_" + transaction.type.name), this.language)
        // A non-empty transactionMethod is appended in parentheses, e.g. title "X" with transactionMethod "r1" gives
        // "X (r1)".
        builder.append(TextFormatter.withNewlines(tick + (if (transaction.transactionMethod.isNotEmpty()) " (${transaction.transactionMethod})" else "")))
        return builder.toString()
    }

    protected fun buildAuthorizationSection(): String {
        val builder = StringBuilder()
        val transaction = this.data
        // The bank name is centered even when empty. The result row after it always uses the
        // authorized label, so this section suits only accepted tickets.
        builder.append(TextFormatter.center(transaction.bankName))
        val tick1 = Localizer.translate(MessageKey.TICKETS_AUTHORIZATION_CODE, this.language)
        val val1 = tick1 + transaction.authorizationCode
        val tick2 = Localizer.translate(MessageKey.TICKETS_OPERATION_NUMBER, this.language)
        val val2 = tick2 + transaction.operationNumber
        builder.append(TextFormatter.formatRow(val1, val2))
        val tick3 = Localizer.translate(MessageKey.TICKETS_RESULT_AUTHORIZED, this.language)
        val tick4 = Localizer.translate(MessageKey.TICKETS_RESPONSE_CODE, this.language)
        // An empty arcCode prints as "00".
        val val3 = tick4 + (if (transaction.arcCode.isEmpty()) "00" else transaction.arcCode)
        builder.append(TextFormatter.formatRow(tick3, val3))
        // The reference is nullable. Its line appears only when it is both non-null and non-empty.
        val text = transaction.reference
        if (!text.isNullOrEmpty()) {
            builder.append(TextFormatter.withNewlines(text))
        }
        return builder.toString()
    }

    protected fun buildDccSection(): String {
        val builder = StringBuilder()
        val transaction = this.data
        val foreignAmount = transaction.dccAmount
        val currencyInfo = transaction.dccCurrency
        // All three conditions must hold for the DCC lines. sign is 1 only for a value above zero,
        // so a dccAmount of 0 or less prints nothing, even with a currency present.
        if (foreignAmount != null && foreignAmount.sign == 1 && currencyInfo != null) {
            val tick = Localizer.translate(MessageKey.TICKETS_DCC_TRANSACTION_AMOUNT, this.language)
            builder.append(TextFormatter.center(tick))
            builder.append(TextFormatter.center(currencyInfo.format(foreignAmount)))
        }
        // This check is independent of the DCC block above, so a ticket can show both the foreign
        // amount and the local amount, either one, or neither.
        val currency = transaction.currency
        // The amount line needs a non-null currency and an amount above zero.
        if (currency != null && transaction.amount > 0) {
            builder.append(TextFormatter.center(currency.format(transaction.amount)))
        }
        return builder.toString()
    }

    /**
     * The message is split only on the exact three-character sequence " | ". For example, "A | B"
     * gives parts "A" and "B", while "A|B" stays a single part. Each part is trimmed before
     * wrapping.
     */
    protected fun buildAdditionalInfo(): String {
        val builder = StringBuilder()
        val dccMessage = this.data.dccMessage
        if (!dccMessage.isNullOrEmpty()) {
            // Each " | "-separated part is wrapped; empty lines become blank lines
            for (part in dccMessage.split(" | ")) {
                for (line in TextFormatter.wrapLines(part.trim())) {
                    if (line.isEmpty()) {
                        builder.append(TextFormatter.newLine())
                    } else {
                        builder.append(TextFormatter.center(line))
                    }
                }
            }
        }
        return builder.toString()
    }

    /**
     * Any request other than COMMERCE takes the client branch. The labels swap for refunds. A
     * COMMERCE receipt is labelled as the ticket except for REFUND, where it is the copy. The
     * client receipt is labelled as the ticket only for REFUND. This matches the party for which
     * isPrintable returns true.
     */
    protected fun buildCopyLabel(receiptRequest: ReceiptRequest): String {
        val builder = StringBuilder()
        if (receiptRequest == ReceiptRequest.COMMERCE) {
            if (this.data.type == TransactionKind.REFUND) {
                val tick = Localizer.translate(MessageKey.TICKETS_COMMERCE_COPY, this.language)
                builder.append(TextFormatter.center(tick))
            } else {
                val tick = Localizer.translate(MessageKey.TICKETS_COMMERCE_TICKET, this.language)
                builder.append(TextFormatter.center(tick))
            }
        } else {
            if (this.data.type == TransactionKind.REFUND) {
                val tick = Localizer.translate(MessageKey.TICKETS_CLIENT_TICKET, this.language)
                builder.append(TextFormatter.center(tick))
            } else {
                val tick = Localizer.translate(MessageKey.TICKETS_CLIENT_COPY, this.language)
                builder.append(TextFormatter.center(tick))
            }
        }
        return builder.toString()
    }

    protected fun buildDeniedSection(): String {
        val builder = StringBuilder()
        val tick = Localizer.translate(MessageKey.TICKETS_DENIED_OPERATION, this.language)
        builder.append(TextFormatter.center(tick))
        // The error code and description are framed between two separator lines of "*".
        builder.append(TextFormatter.separatorLine("*"))
        // The error code is appended straight after the translated label, with no separator added
        // here.
        val val1 = Localizer.translate(MessageKey.TICKETS_ERROR_CODE, this.language) + this.data.deniedCode
        builder.append(TextFormatter.withNewlines(val1))
        // deniedDescription must be non-null here. A null throws, and buildTicket then returns null.
        builder.append(TextFormatter.withNewlines(this.data.deniedDescription!!))
        builder.append(TextFormatter.separatorLine("*"))
        return builder.toString()
    }

    /**
     * Commerce name and number, timestamp, bank, amount and status come from donationResult. The
     * serial number in the second row is taken from the main transaction instead.
     */
    protected fun buildDonationSection(): String {
        val builder = StringBuilder()
        val donation = this.data.donationResult
        // Without a donationResult the section is an empty string.
        if (donation != null) {
            builder.append(TextFormatter.separatorLine("*"))
            // The status is compared only to ResultStatus.ACCEPTED. Any other status prints the
            // denied message here and the error lines further down.
            if (donation.status == ResultStatus.ACCEPTED) {
                val tick = Localizer.translate(MessageKey.TICKETS_DONATION_ACCEPTED_MESSAGE, this.language)
                builder.append(TextFormatter.center(tick))
            } else {
                val tick = Localizer.translate(MessageKey.TICKETS_DONATION_DENIED_MESSAGE, this.language)
                builder.append(TextFormatter.center(tick))
            }
            builder.append(TextFormatter.separatorLine("*"))
            builder.append(TextFormatter.withNewlines(donation.commerceName))
            val val1 = (Localizer.translate(MessageKey.TICKETS_COMMERCE_FUC, this.language)) +
                    donation.commerceNumber
            val val2 = (Localizer.translate(MessageKey.TICKETS_DEVICE_SERIAL_NUMBER, this.language)) +
                    this.data.serialNumber
            builder.append(TextFormatter.formatRow(val1, val2))
            val val3 = (Localizer.translate(MessageKey.TICKETS_DATE, this.language)) +
                    donation.timestamp.formatDateTime("dd/MM/yyyy")
            val val4 = (Localizer.translate(MessageKey.TICKETS_TIME, this.language)) +
                    donation.timestamp.formatDateTime("HH:mm:ss")
            builder.append(TextFormatter.formatRow(val3, val4))
            builder.append(TextFormatter.center(donation.bankName))
            if (donation.status == ResultStatus.ACCEPTED) {
                val val5 = (Localizer.translate(MessageKey.TICKETS_AUTHORIZATION_CODE, this.language)) +
                        donation.authorizationCode
                val val6 = (Localizer.translate(MessageKey.TICKETS_OPERATION_NUMBER, this.language)) +
                        donation.operationNumber
                builder.append(TextFormatter.formatRow(val5, val6))
                val tick5 = Localizer.translate(MessageKey.TICKETS_RESULT_AUTHORIZED, this.language)
                builder.append(TextFormatter.center(tick5))
            } else {
                val tick6 = Localizer.translate(MessageKey.TICKETS_ERROR_CODE, this.language)
                builder.append(TextFormatter.withNewlines(tick6 + donation.deniedCode))
                // A null deniedDescription on a denied donation throws here. buildTicket then
                // returns null for the whole ticket, not only this section.
                builder.append(TextFormatter.withNewlines(donation.deniedDescription!!))
            }
            // The amount line is printed for both accepted and denied donations. A null donation
            // currency throws, which also makes buildTicket return null.
            builder.append(TextFormatter.center(donation.currency!!.format(donation.amount)))
        }
        return builder.toString()
    }

    /**
     * COMMERCE is printable for SALE and the three preauthorization kinds listed. Any other
     * request is printable only for REFUND. PREAUTHORIZATION_CANCELLATION appears in neither set,
     * so it gets false for every request, even though buildTicket still builds a ticket for it.
     */
    protected fun isPrintable(receiptRequest: ReceiptRequest): Boolean {
        return if (receiptRequest == ReceiptRequest.COMMERCE) {
            setOf(TransactionKind.SALE,
                TransactionKind.PREAUTHORIZATION,
                TransactionKind.PREAUTHORIZATION_CONFIRMATION,
                TransactionKind.PREAUTHORIZATION_SUBSTITUTION).contains(this.data.type)
        } else {
            setOf(TransactionKind.REFUND).contains(this.data.type)
        }
    }
}
