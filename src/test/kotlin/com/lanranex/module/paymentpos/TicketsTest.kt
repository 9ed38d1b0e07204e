/*
 * Builds TransactionResult values like the ones the library hands to an application, and checks
 * the commerce and cardholder ticket texts PaymentPOS generates from them. The language comes from
 * an optional LANGUAGE extra; otherwise the configured language applies, which is Spanish by
 * default. The donation tests change the configured language and restore es-ES afterwards.
 * Assertions look for fragments with contains, so layout matters only where a fragment includes
 * line breaks.
 */
package com.lanranex.module.paymentpos

import kotlinx.datetime.LocalDateTime
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test

/** Text tickets built by PaymentPOS from results an application hands back, in the ticket language. */
class TicketsTest {
    private val euro = Currency("EUR", 978, "€", 2, "Euro")
    /**
     * 32 dashes, the line drawn above and below the signature space.
     */
    private val rule = "-".repeat(32)

    /** An accepted chip sale of 12,34 EUR with PIN, as onTransactionComplete delivers it. */
    private fun sale(change: TransactionResult.() -> Unit = {}) = TransactionResult().apply {
        result = TransactionResultType.ACCEPTED
        readingType = ReadingType.CHIP
        commerceName = "BAR PEPE"
        commerceAddress = "CALLE MAYOR 1"
        commerceNumber = "123456789"
        serialNumber = "SN0001"
        datetime = LocalDateTime(2024, 3, 5, 14, 7, 9)
        cardPAN = "4761739001010119"
        // The amount is in minor units: 1234 with the currency's 2 decimals prints as 12,34 EUR.
        amount = 1234
        currency = euro
        arcCode = "00"
        authorizationCode = "AB12CD"
        operationNumber = "0042"
        validationMethod = TransactionValidationMethod.WITH_PIN_SIGNATURE_NOT_NECESSARY
    }.apply(change)

    /**
     * With no language given, the extras are null and the configured language applies.
     */
    private fun commerce(result: TransactionResult, language: String? = null) =
        PaymentPOS.generateCommerceTransactionTicketText(result, language?.let { hashMapOf("LANGUAGE" to it) })

    private fun cardholder(result: TransactionResult, language: String? = null) =
        PaymentPOS.generateCardholderTransactionTicketText(result, language?.let { hashMapOf("LANGUAGE" to it) })

    /** Fails unless [ticket] holds every one of [parts]. */
    private fun assertShows(ticket: String, vararg parts: String) {
        // The failure message includes the whole ticket, so a missing part can be seen in context.
        for (part in parts) assertTrue(ticket.contains(part), "missing \"$part\" in:\n$ticket")
    }

    /** The commerce header, masked card, amount, date and time of [sale], with Spanish labels. */
    private fun assertSpanishSale(ticket: String) = assertShows(ticket, "BAR PEPE\n", "CALLE MAYOR 1\n",
        "COMERCIO: 123456789", "TPV: SN0001", "FECHA: 05/03/2024", "HORA: 14:07:09", "************0119", "12,34 EUR")

    @Nested
    inner class Accepted {
        @Test
        fun `a chip sale with PIN is in Spanish by default and only the commerce copy shows the PIN`() {
            val shop = commerce(sale())
            assertSpanishSale(shop)
            assertShows(shop, "VENTA", "AUT: AB12CD", "OPER: 0042", "AUTORIZADA", "CÓD. RESP.: 00",
                "OPERACIÓN CON PIN", "FIRMA NO NECESARIA", "JUSTIFICANTE DEL COMERCIO")
            // A PIN sale needing no signature has no signature space.
            assertFalse(shop.contains("FIRMA DEL TITULAR"))

            val client = cardholder(sale())
            assertSpanishSale(client)
            assertShows(client, "AUT: AB12CD", "OPER: 0042", "COPIA PARA EL TITULAR")
            assertFalse(client.contains("OPERACIÓN CON PIN"))
        }

        @Test
        fun `a magstripe sale asking for a signature has the signature box on the commerce copy`() {
            val result = sale {
                readingType = ReadingType.MAGSTRIPE
                validationMethod = TransactionValidationMethod.REQUEST_SIGNATURE
            }
            val shop = commerce(result)
            assertSpanishSale(shop)
            // The signature space is the label, a rule, four empty lines and a closing rule.
            assertShows(shop, "FIRMA DEL TITULAR\n$rule\n\n\n\n\n$rule\n", "JUSTIFICANTE DEL COMERCIO")
            assertFalse(shop.contains("FIRMA NO NECESARIA"))

            val client = cardholder(result)
            assertShows(client, "COPIA PARA EL TITULAR")
            assertFalse(client.contains("FIRMA DEL TITULAR"))
        }
    }

    @Test
    fun `a denied sale shows its error code and text on both copies`() {
        val result = sale {
            // this. makes the assignment reach the receiver's result property rather than the
            // local val result being declared.
            this.result = TransactionResultType.DENIED
            deniedCode = "190"
            deniedDescription = "DENEGADA POR EL EMISOR"
        }
        for (ticket in listOf(commerce(result), cardholder(result))) {
            assertSpanishSale(ticket)
            // The error code and its description each end their own line.
            assertShows(ticket, "VENTA", "OPERACIÓN DENEGADA", "CÓD. ERROR: 190\nDENEGADA POR EL EMISOR\n")
            assertFalse(ticket.contains("AUTORIZADA"))
        }
    }

    @Test
    fun `a DCC sale shows both amounts and the DCC text in the LANGUAGE asked for`() {
        val result = sale {
            dccAmount = 1456
            dccCurrency = Currency("USD", 840, "$", 2, "US Dollar")
            dccMessage = "I ACCEPT THE CONVERSION | RATE 1 EUR = 1,18 USD"
        }
        // The en-GB extra chooses the language for this call, with no change to the configured
        // language.
        val shop = commerce(result, "en-GB")
        assertShows(shop, "BAR PEPE\n", "MERCHANT: 123456789", "TID: SN0001", "DATE: 05/03/2024", "TIME: 14:07:09",
            "************0119", "SALE", "AUTH: AB12CD", "REF: 0042", "APPROVED", "RESP: 00",
            "TRANSACTION AMOUNT", "14,56 USD", "12,34 EUR", "PIN VERIFIED", "CARDHOLDER SIGNATURE\n$rule\n",
            "I ACCEPT THE CONVERSION", "RATE 1 EUR = 1,18 USD", "MERCHANT RECEIPT")

        val client = cardholder(result, "en-GB")
        assertShows(client, "MERCHANT: 123456789", "14,56 USD", "12,34 EUR", "I ACCEPT THE CONVERSION", "CARDHOLDER COPY")
        // The signature space appears only on the commerce copy.
        assertFalse(client.contains("CARDHOLDER SIGNATURE"))
    }

    /** Donations, in Catalan set as the configured language. */
    @Nested
    inner class Donation {
        /**
         * The donation carries its own commerce, time and authorization; 66 prints as 0,66 EUR.
         */
        private fun donation(accepted: Boolean) = sale {
            donationResult = DonationResult().apply {
                result = if (accepted) TransactionResultType.ACCEPTED else TransactionResultType.DENIED
                commerceName = "ONG AYUDA"
                commerceNumber = "987654321"
                datetime = LocalDateTime(2024, 3, 5, 14, 8, 0)
                amount = 66
                currency = euro
                bankName = "BANCO DOS"
                authorizationCode = "XY99"
                operationNumber = "0043"
                deniedCode = "116"
                deniedDescription = "SALDO INSUFICIENT"
            }
        }

        /**
         * setLanguage changes the shared configuration, so es-ES is restored after each donation
         * test for the tests that follow.
         */
        @AfterEach
        fun spanish() = PaymentPOS.setLanguage("es-ES")

        @Test
        fun `an accepted donation follows the sale with its own authorization`() {
            PaymentPOS.setLanguage("ca-ES")
            val shop = commerce(donation(true))
            assertShows(shop, "COMERÇ: 123456789", "DATA: 05/03/2024", "************0119", "12,34 EUR",
                "AUTORITZADA", "JUSTIFICANT DEL COMERÇ", "GRÀCIES PEL VOSTRE DONATIU", "ONG AYUDA\n",
                "COMERÇ: 987654321", "HORA: 14:08:00", "BANCO DOS", "AUT: XY99", "OPER: 0043", "0,66 EUR")
            assertShows(cardholder(donation(true)), "CÒPIA PER AL TITULAR", "GRÀCIES PEL VOSTRE DONATIU", "AUT: XY99")
        }

        @Test
        fun `a denied donation shows its error under the accepted sale`() {
            PaymentPOS.setLanguage("ca-ES")
            val client = cardholder(donation(false))
            assertShows(client, "COMERÇ: 123456789", "CÒPIA PER AL TITULAR", "DONATIU NO REALITZAT",
                "COMERÇ: 987654321", "CODI ERROR: 116\nSALDO INSUFICIENT\n", "0,66 EUR")
            // A denied donation shows no authorization line, even though the result carries XY99.
            assertFalse(client.contains("AUT: XY99"))
        }
    }
}
