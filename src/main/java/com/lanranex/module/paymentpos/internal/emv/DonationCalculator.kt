/*
 * Works out once, at construction, whether a donation is offered on a sale and how large it is,
 * using values read through SettingsManager. The init block applies the gates, computes the amount
 * from the rule string and builds the localized prompt. Callers then read isDonationDue, record
 * the outcome with markDonationApplied and may attach the donation's Transaction.
 */
package com.lanranex.module.paymentpos.internal.emv

import com.lanranex.module.paymentpos.internal.model.ConfigKey
import com.lanranex.module.paymentpos.internal.model.CurrencyCode
import com.lanranex.module.paymentpos.internal.model.TransactionKind
import com.lanranex.module.paymentpos.internal.enums.YesNo
import com.lanranex.module.paymentpos.internal.events.SettingsManager
import com.lanranex.module.paymentpos.internal.localization.Localizer
import com.lanranex.module.paymentpos.internal.localization.MessageKey
import com.lanranex.module.paymentpos.internal.message.Transaction

internal class DonationCalculator(isEchoTest: YesNo, tranType: TransactionKind, amount: Long, language: String?) {
    private var donationsEnabled: Boolean = false
    var donationApplied = false
        private set
    var donationSkipped = false
    var donationAmount = 0L
        private set
    var donationMessage = ""
        private set
    private var donationRules = ""
    val currency = CurrencyCode.EUR
    var transaction: Transaction? = null

    init {
        // Every gate must hold: a YES flag, a SALE, a positive amount and DONATIONS_ACTIVE equal
        // to exactly 1. The rules and commerce settings must then also be non-empty.
        donationsEnabled = isEchoTest == YesNo.YES
                && tranType == TransactionKind.SALE
                && amount > 0
                && SettingsManager.instance.getValue(ConfigKey.DONATIONS_ACTIVE, "0") == "1"

        if (donationsEnabled) {
            donationRules = SettingsManager.instance.getValue(ConfigKey.DONATIONS_RULES, "")
            donationsEnabled = donationRules.isNotEmpty() && SettingsManager.instance.getValue(ConfigKey.DONATIONS_COMMERCE, "").isNotEmpty()
        }

        if (donationsEnabled) {
            donationAmount = computeDonation(amount, donationRules)

            // Rules that yield no donation leave the message empty while donationsEnabled stays
            // true, so isDonationDue still reports true.
            donationMessage = if (donationAmount > 0) {
                // The prompt shows the total with the donation added, for example 1234 plus 66
                // displays as 1300, with both amounts formatted as EUR.
                val displayAmount = amount + donationAmount
                val entity = SettingsManager.instance.getValue(ConfigKey.DONATIONS_ENTITY, "ONG")
                Localizer.translate(MessageKey.DONATIONS_MESSAGE_TEMPLATE, language)
                    .replace("[AMOUNT]", currency.format(displayAmount))
                    .replace("[DONATION]", currency.format(donationAmount))
                    .replace("[ENTITY]", entity)
            } else {
                ""
            }
        }
    }

    fun markDonationApplied(@Suppress("UNUSED_PARAMETER") accepted: Boolean) {
        donationApplied = true
    }

    /**
     * Becomes false after any call to markDonationApplied, whatever its argument.
     */
    val isDonationDue: Boolean get() = donationsEnabled && !donationApplied

    /** The donation operation, its amount, and whether it was made. */
    val donation: Transaction? get() = transaction
    val amount: Long get() = donationAmount

    fun hasDonation(): Boolean = donationApplied

    // Rules are ';'-separated "minimum:value[:type]" entries, checked from last to first;
    // type P is per mille of the amount, F is a fixed value, anything else rounds up (default R).
    private fun computeDonation(amount: Long, rules: String): Long {
        if (amount <= 0 || rules.isEmpty()) return 0L
        // Because the list is reversed, the last rule whose minimum the amount reaches wins. With
        // 0:100;5000:500, an amount of 1234 skips 5000:500 and uses 0:100.
        for (regel in rules.split(';').reversed()) {
            val p = regel.split(':')
            if (p.size < 2) continue
            // A non-numeric minimum or value throws NumberFormatException out of the constructor.
            val min = p[0].toLong()
            val value = p[1].toLong()
            val type = if (p.lastIndex >= 2) p[2] else "R"
            if (amount >= min) {
                return when (type) {
                    "P" -> {
                        val minAmt = SettingsManager.instance.getValue(ConfigKey.DONATIONS_PERCENTAGE_AMOUNT_MINIMUM, "0").toLong()
                        // Integer division truncates: 1234 at 5 per mille gives 6, which is then
                        // raised to the configured minimum if lower.
                        maxOf(amount * value / 1000, minAmt)
                    }
                    "F" -> value
                    else -> {
                        val minAmt = SettingsManager.instance.getValue(ConfigKey.DONATIONS_ROUNDING_AMOUNT_MINIMUM, "0").toLong()
                        // Rounds up to the next multiple of value: 1234 with value 100 gives 1300
                        // - 1234 = 66, and an exact multiple such as 1200 still adds a full 100.
                        var donation = (amount / value + 1L) * value - amount
                        // With a rounding minimum of 80, the 66 above grows to 166.
                        if (donation < minAmt) donation += value
                        donation
                    }
                }
            }
        }
        // Reached when no rule's minimum is at or below the amount, or when every entry lacks a
        // colon.
        return 0L
    }
}
