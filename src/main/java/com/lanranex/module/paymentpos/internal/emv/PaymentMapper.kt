/*
 * Turns terminal response data into receipt, print-summary and account objects, and answers small
 * checks on response codes, PANs and terminal capabilities. buildReceipt and buildSummary read the
 * same printer data from a TransactionRequest. When a field is empty they fall back to
 * SettingsManager values or the session serial number, and when the commerce date is empty or
 * fails to parse they use Clock.now(). extractImage picks or unpacks signature bytes by image
 * format and terminal vendor, and it can change the holder's signatureType as it does so.
 * buildAccount derives PAN, track and expiry data from the context's device. The object keeps no
 * fields of its own.
 */
package com.lanranex.module.paymentpos.internal.emv

import com.lanranex.module.paymentpos.internal.model.AccountType
import com.lanranex.module.paymentpos.internal.model.ConfigKey
import com.lanranex.module.paymentpos.internal.model.CurrencyCode
import com.lanranex.module.paymentpos.internal.model.ResultStatus
import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.defaults.Clock
import com.lanranex.module.paymentpos.internal.defaults.SignatureRules
import com.lanranex.module.paymentpos.internal.events.SettingsManager
import com.lanranex.module.paymentpos.internal.events.TerminalRegistry
import com.lanranex.module.paymentpos.internal.events.TerminalRegistry.VendorRegistry.PaxVendor
import com.lanranex.module.paymentpos.internal.events.TerminalRegistry.VendorRegistry.SpireVendor
import com.lanranex.module.paymentpos.internal.events.TerminalRegistry.VendorRegistry.VerifoneVendor
import com.lanranex.module.paymentpos.internal.messages.ResponseMessage
import com.lanranex.module.paymentpos.internal.signature.SignatureHolder
import com.lanranex.module.paymentpos.internal.tlv.ImageFormat
import com.lanranex.module.paymentpos.internal.transaction.AccountInfo
import com.lanranex.module.paymentpos.internal.transaction.DonationInfo
import com.lanranex.module.paymentpos.internal.transaction.PrintRequest
import com.lanranex.module.paymentpos.internal.transaction.SessionContext
import com.lanranex.module.paymentpos.internal.transaction.Transaction
import com.lanranex.module.paymentpos.internal.transaction.TransactionContext
import com.lanranex.module.paymentpos.internal.transaction.TransactionRequest
import com.lanranex.module.paymentpos.internal.transport.ZipExtractor

internal object PaymentMapper {

    /**
     * Both codes must differ from "000", and either one equal to it gives false. The comparison is
     * exact string equality, so "0" or " 000" both count as valid.
     */
    fun hasValidCodes(message: ResponseMessage): Boolean {
        return message.merchantId != "000" && message.region != "000"
    }

    /**
     * Needs at least 16 characters and rejects any PAN whose last twelve characters are all zeros.
     * For example, "4000000000000000" fails while "4000000000000001" passes. The characters are
     * not checked for being digits.
     */
    fun isValidPan(pan: String): Boolean {
        return pan.length > 15 && !pan.endsWith("000000000000")
    }

    /**
     * Gives the value stored under tag "01", or "0" when that tag is absent, including when
     * parsing stopped before reaching it. For example, "01003ABC02001X" yields "ABC".
     */
    fun getSubfield01(data: String): String {
        return parseSubfields(data)["01"] ?: "0"
    }

    // Each entry is a 2-char tag, a 3-digit length and the value; parsing stops silently on malformed input.
    private fun parseSubfields(data: String): HashMap<String, String> {
        val map = HashMap<String, String>()
        try {
            var index = 0
            while (index < data.length) {
                // A truncated tail makes substring throw, and a non-numeric or negative length
                // also ends the loop through the catch. Entries stored before that point are kept.
                val tag = data.substring(index, index + 2)
                index += 2
                val lengthText = data.substring(index, index + 3)
                val length = lengthText.toInt()
                index += 3
                val value = data.substring(index, index + length)
                index += length
                // A repeated tag overwrites the earlier value, so the last occurrence wins.
                map[tag] = value
            }
        } catch (e: Exception) {
        }
        return map
    }

    fun isMatchingType(session: SessionContext): Boolean {
        // Compares only the manufacturer code with SpireVendor.code; the model is not checked.
        return session.manufacturerCode == SpireVendor.code
    }

    /**
     * Builds a Transaction from the printer response. Approval comes only from printer.approved.
     * type, readingType and cardPAN are assigned before the SignatureRules calls that read them
     * back from the receipt.
     */
    fun buildReceipt(request: TransactionRequest, session: SessionContext): Transaction {
        val receipt = Transaction()
        receipt.type = request.transactionType
        receipt.readingType = request.state
        receipt.result = if (request.printer.approved) ResultStatus.ACCEPTED else ResultStatus.DENIED

        receipt.deniedCode = request.printer.data.card.deniedCode
        receipt.deniedDescription = request.printer.data.card.deniedDescription

        // When deniedCode is "AAC", these EMV fields keep the defaults from Transaction().
        if (receipt.deniedCode != "AAC") {
            receipt.bankName = request.printer.data.merchant.bankName
            receipt.bankCsb = request.printer.data.merchant.bankCsb
            receipt.authorizationCode = request.printer.data.merchant.authorizationCode
            receipt.operationNumber = request.printer.data.merchant.operationNumber
            receipt.arcCode = PosMessage.hexToText(request.printer.data.payment.arcCodeHex)
        }

        // Each commerce field takes the response value unless it is empty, then falls back to the
        // configured setting. commerceNumber has no fallback.
        receipt.merchantCode = request.printer.data.commerce.merchantCode.ifEmpty { SettingsManager.getValue(ConfigKey.COMMERCE_NUMBER) }
        receipt.commerceName = request.printer.data.merchant.name.ifEmpty { SettingsManager.getValue(ConfigKey.COMMERCE_NAME) }
        receipt.commerceAddress = request.printer.data.merchant.address.ifEmpty { SettingsManager.getValue(ConfigKey.COMMERCE_ADDRESS) }
        receipt.commerceTown = request.printer.data.merchant.town.ifEmpty { SettingsManager.getValue(ConfigKey.COMMERCE_TOWN) }
        receipt.commerceProvince = request.printer.data.merchant.province.ifEmpty { SettingsManager.getValue(ConfigKey.COMMERCE_PROVINCE) }
        receipt.commerceNumber = request.printer.data.merchant.commerceNumber
        // An empty response serial number falls back to session.serialNumber, which must then be
        // non-null or `!!` throws NullPointerException.
        receipt.serialNumber = request.printer.data.commerce.serialNumber.ifEmpty { session.serialNumber!! }

        // Any exception while parsing the "yyyyMMddHHmmss" date is replaced by the current clock
        // time, so a bad date never aborts the receipt.
        try {
            if (request.printer.data.commerce.date.isNotEmpty()) {
                receipt.timestamp = PosMessage.parseDateTime(request.printer.data.commerce.date, "yyyyMMddHHmmss")
            } else {
                receipt.timestamp = Clock.now()
            }
        } catch (e: Exception) {
            receipt.timestamp = Clock.now()
        }

        receipt.cardCardholderName = request.printer.data.merchant.cardholderName
        receipt.cardPAN = request.printer.data.merchant.cardPAN
        receipt.cardSequenceNumber = request.printer.data.payment.cardSequenceNumber
        receipt.cardAID = request.printer.data.payment.cardAID
        receipt.transactionNumber = request.printer.data.payment.transactionNumber
        receipt.cardAIDLabel = request.printer.data.payment.applicationLabel
        receipt.accountType = AccountType.fromCode(request.printer.data.merchant.accountType)
        receipt.cardMark = request.printer.data.merchant.cardMark
        receipt.terminalType = request.printer.data.payment.terminalType
        receipt.isPINOnlineRequested = request.printer.data.merchant.isPINOnlineRequested
        receipt.isVISAContactless = SignatureRules.isContactlessCard(receipt.readingType, receipt.cardPAN)

        // Commas are stripped before toLong, so "1,250" becomes 1250. Any other non-digit
        // character still throws out of buildReceipt. With no amount text, request.amount and the
        // configured currency, default "978", are used.
        if (request.printer.data.totals.amount.isNotEmpty()) {
            receipt.amount = request.printer.data.totals.amount.replace(",", "").toLong()
            receipt.currency = CurrencyCode.fromCode(request.printer.cardInfo.transaction.currency.toInt())
        } else {
            receipt.amount = request.amount
            receipt.currency = CurrencyCode.fromCode(SettingsManager.getValue(ConfigKey.COMMERCE_CURRENCY, "978").toInt())
        }

        // Conversion fields are filled only when hasCurrencyConversion is set. A non-numeric
        // dccAmount throws here.
        if (request.printer.hasCurrencyConversion) {
            receipt.dccAmount = request.printer.data.conversion.dccAmount.replace(",", "").toLong()
            receipt.dccCurrency = CurrencyCode.fromCode(request.printer.data.conversion.dccCurrency)
            receipt.cvmMethod = request.printer.data.conversion.cvm
        }

        receipt.reference = request.printer.data.totals.reference
        // Currency is finally set from request.cardCurrency, replacing the value chosen in the
        // amount branch above.
        receipt.currency = request.cardCurrency
        // For accepted results, the validation method comes from the card's CVM results.
        if (receipt.result == ResultStatus.ACCEPTED) {
            // This runs after the conversion block, so for accepted results it replaces any
            // cvmMethod copied from conversion data. Denied results keep that copied value.
            receipt.cvmMethod = SignatureRules.resolveSignature(receipt.type, receipt.readingType, request.printer.cardInfo.data.cvmResults, request.confirmation)
        }

        // transactionCode receives the receipt as built so far. Moving this call earlier would
        // pass it a receipt whose type, result and cvmMethod still hold their defaults.
        receipt.transactionMethod = SignatureRules.transactionCode(receipt)

        // A donation result is attached only when hasDonation() is true and the donation object is
        // non-null; otherwise donationResult keeps its default. Unlike the main receipt, bank
        // fields are copied whatever the denied code, and there are no address or serial
        // fallbacks.
        if (request.donationRequest.hasDonation()) {
            val donationData = request.donationRequest.donation
            if (donationData != null) {
                val donation = DonationInfo()
                donation.status = if (donationData.approved) ResultStatus.ACCEPTED else ResultStatus.DENIED
                donation.deniedCode = donationData.data.card.deniedCode
                donation.deniedDescription = donationData.data.card.deniedDescription
                donation.bankName = donationData.data.merchant.bankName
                donation.bankCsb = donationData.data.merchant.bankCsb
                donation.authorizationCode = donationData.data.merchant.authorizationCode
                donation.operationNumber = donationData.data.merchant.operationNumber
                donation.merchantCode = donationData.data.commerce.merchantCode.ifEmpty { SettingsManager.getValue(ConfigKey.DONATIONS_COMMERCE) }
                donation.commerceName = donationData.data.merchant.name.ifEmpty { SettingsManager.getValue(ConfigKey.DONATIONS_ENTITY) }
                donation.commerceNumber = donationData.data.merchant.commerceNumber

                try {
                    if (donationData.data.commerce.date.isNotEmpty()) {
                        donation.timestamp = PosMessage.parseDateTime(donationData.data.commerce.date, "yyyyMMddHHmmss")
                    } else {
                        donation.timestamp = Clock.now()
                    }
                } catch (e: Exception) {
                    donation.timestamp = Clock.now()
                }

                // Same amount and currency rule as the main payment. An empty donation amount
                // falls back to request.amount, the main request's amount.
                if (donationData.data.totals.amount.isNotEmpty()) {
                    donation.amount = donationData.data.totals.amount.replace(",", "").toLong()
                    donation.currency = CurrencyCode.fromCode(donationData.cardInfo.transaction.currency.toInt())
                } else {
                    donation.amount = request.amount
                    donation.currency = CurrencyCode.fromCode(SettingsManager.getValue(ConfigKey.COMMERCE_CURRENCY, "978").toInt())
                }

                receipt.donationResult = donation
            }
        }

        return receipt
    }

    /**
     * Builds the print summary from the same printer data as buildReceipt, but without result,
     * denial, conversion, donation or CVM fields. Bank fields are copied without the denied-code
     * check.
     */
    fun buildSummary(request: TransactionRequest, session: SessionContext): PrintRequest {
        val summary = PrintRequest()
        summary.kind = request.transactionType
        summary.readingMode = request.state
        summary.bankName = request.printer.data.merchant.bankName
        summary.authorizationCode = request.printer.data.merchant.authorizationCode
        summary.operationNumber = request.printer.data.merchant.operationNumber
        summary.commerceName = request.printer.data.merchant.name.ifEmpty { SettingsManager.getValue(ConfigKey.COMMERCE_NAME) }
        summary.commerceAddress = request.printer.data.merchant.address.ifEmpty { SettingsManager.getValue(ConfigKey.COMMERCE_ADDRESS) }
        summary.commerceTown = request.printer.data.merchant.town.ifEmpty { SettingsManager.getValue(ConfigKey.COMMERCE_TOWN) }
        summary.commerceProvince = request.printer.data.merchant.province.ifEmpty { SettingsManager.getValue(ConfigKey.COMMERCE_PROVINCE) }

        // When the commerce number is blank, commerceNumber keeps the default from PrintRequest().
        if (request.printer.data.merchant.commerceNumber.isNotEmpty()) {
            summary.commerceNumber = request.printer.data.merchant.commerceNumber
        }

        // Same fallback as in buildReceipt: a null session serial number throws when the response
        // serial number is empty.
        summary.serialNumber = request.printer.data.commerce.serialNumber.ifEmpty { session.serialNumber!! }

        try {
            if (request.printer.data.commerce.date.isNotEmpty()) {
                summary.dateTime = PosMessage.parseDateTime(request.printer.data.commerce.date, "yyyyMMddHHmmss")
            } else {
                summary.dateTime = Clock.now()
            }
        } catch (e: Exception) {
            summary.dateTime = Clock.now()
        }

        summary.cardCardholderName = request.printer.data.merchant.cardholderName
        summary.cardPAN = request.printer.data.merchant.cardPAN
        summary.cardSequenceNumber = request.printer.data.payment.cardSequenceNumber
        summary.cardAID = request.printer.data.payment.cardAID
        summary.transactionNumber = request.printer.data.payment.transactionNumber
        summary.cardAIDLabel = request.printer.data.payment.applicationLabel
        summary.isVISAContactless = SignatureRules.isContactlessCard(summary.readingMode, summary.cardPAN)

        // Same comma stripping and currency choice as in buildReceipt. Here nothing overwrites the
        // currency afterwards.
        if (request.printer.data.totals.amount.isNotEmpty()) {
            summary.amount = request.printer.data.totals.amount.replace(",", "").toLong()
            summary.currency = CurrencyCode.fromCode(request.printer.cardInfo.transaction.currency.toInt())
        } else {
            summary.amount = request.amount
            summary.currency = CurrencyCode.fromCode(SettingsManager.getValue(ConfigKey.COMMERCE_CURRENCY, "978").toInt())
        }

        summary.reference = request.printer.data.totals.reference
        return summary
    }

    /**
     * Returns a copy of the signature bytes for the listed image formats, the "image" entry of
     * unzipped data for reference code "05" on VerifoneVendor terminals, or null in every other
     * case.
     */
    fun extractImage(holder: SignatureHolder, session: SessionContext): ByteArray? {
        var image: ByteArray? = null
        try {
            // Proprietary signatures are relabelled as PNG only for Verifone E285 or Pax terminals.
            // Other devices get null, and their type stays unchanged.
            if (holder.signatureType == ImageFormat.PROPRIETARY) {
                val isVerifone = session.manufacturerCode == VerifoneVendor.code
                val isE285 = session.modelCode == VerifoneVendor.E285Model.code
                val isPax = session.manufacturerCode == PaxVendor.code
                if ((isVerifone && isE285) || isPax) {
                    holder.signatureType = ImageFormat.PNG
                    // copyOf gives the caller its own array, so later changes to it leave the
                    // holder's data untouched. A null signatureData yields null.
                    image = holder.signatureData?.copyOf()
                }
            } else if (holder.signatureType == ImageFormat.BMP
                || holder.signatureType == ImageFormat.JPG
                || holder.signatureType == ImageFormat.TIF
                || holder.signatureType == ImageFormat.GIF
            ) {
                image = holder.signatureData?.copyOf()
            } else if (holder.referenceCode == "05" && session.manufacturerCode == VerifoneVendor.code) {
                val map = ZipExtractor.unzip(holder.signatureData)
                image = map?.get("image")
            }
        } catch (e: Exception) {
            image = null
        }
        return image
    }

    fun isSupportedByCard(session: SessionContext): Boolean {
        // An unknown model gives false; otherwise the result is the model's supportsNfc flag.
        val model = TerminalRegistry.lookupModel(session)
        if (model != null) {
            return model.supportsNfc
        }
        return false
    }

    /**
     * Builds account data from the context's device. With no device, only mode is set and every
     * other field keeps its AccountInfo default.
     */
    fun buildAccount(context: TransactionContext): AccountInfo {
        val account = AccountInfo()
        account.mode = context.state

        val device = context.device
        if (device != null) {
            account.pan = device.pan ?: ""
            // A null isExpiredCard flag counts as false.
            account.isExpiredCard = device.isExpiredCard == true
            account.serviceCode = device.cardServiceCode ?: ""

            // This branch is taken only when trackPresent is explicitly false. A null value leaves
            // pan, isExpiredCard and serviceCode as set above.
            if (device.trackPresent == false) {
                if (device.cardNumber != null && device.expiryDate != null) {
                    // The century is fixed at 20 and the year comes from the last two characters
                    // of expiryDate, so "1226" gives 2026. A non-numeric ending throws
                    // NumberFormatException, which is not caught here.
                    val expiryYear = ("20" + device.expiryDate!!.takeLast(2)).toInt()
                    // For example, card "4000" and expiry "1226" give track2 "4000=1226".
                    account.track2 = device.cardNumber + '=' + device.expiryDate
                    // Replaces the device's isExpiredCard flag set earlier. Only the year is
                    // compared, so a card expiring in any month of the current year counts as not
                    // expired.
                    account.isExpiredCard = expiryYear < Clock.now().year
                } else {
                    // Without both card number and expiry date, the raw track strings are used,
                    // each empty when null.
                    account.track1 = device.track1 ?: ""
                    account.track2 = device.track2 ?: ""
                }
            }
        }
        return account
    }
}
