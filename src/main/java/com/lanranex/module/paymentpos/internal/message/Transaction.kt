package com.lanranex.module.paymentpos.internal.message

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.model.CardholderVerification
import com.lanranex.module.paymentpos.internal.transport.MessageContainer
import com.lanranex.module.paymentpos.internal.types.CardInterface
import com.lanranex.module.paymentpos.internal.types.Level

/**
 * One exchange with the authorization host: the request records in [message], the host's records
 * in [response], and the receipt data read from them.
 */
internal class Transaction {
    val message = PosMessage()
    val response = MessageContainer()

    /** The host authorized the operation. */
    var approved = false

    /** The answer carries a currency conversion. */
    var approvalRequired = false

    var isContactlessRequested = false
    val data = ReceiptData()
    val cardInfo = CardInfo()
    val card = Card()
    val terminal = Terminal()

    /** Sends [message] to the host and reads its answer; true when the host authorized. */
    suspend fun send(): Boolean = TODO("host")

    /** The host asked for the request to be confirmed. */
    fun needsSync(): Boolean = TODO("host")

    class ReceiptData {
        val card = Denial()
        val merchant = Merchant()
        val payment = Payment()
        val commerce = Commerce()
        val totals = Totals()
        val conversion = Conversion()
    }

    class Denial {
        var tipAmount: String? = null
        var cashbackAmount: String? = null
    }

    class Merchant {
        var applicationLabel = ""
        var aid = ""
        var panSequence = ""
        var serviceCode = ""
        var name = ""
        var address = ""
        var town = ""
        var province = ""
        var zip = ""
        var bankCode = ""
        var bankName = ""
        var accountType = ""
        var merchantId = ""
        var reversed = false
    }

    class Payment {
        var emvTag = ""
        var bankCsb = ""
        var arcCode = ""
        var operation = ""
        var authorization = ""
        var batchNumber = ""
    }

    class Commerce {
        var number = ""
        var terminal = ""
        var date = ""
    }

    class Totals {
        var amount = ""
        var description: String? = null
    }

    class Conversion {
        var batchIdValue = ""
        var currencyValue = 0
        var cvm = CardholderVerification.NO_PIN_NO_SIGNATURE
    }

    class CardInfo {
        val transaction = CardTransaction()
        val data = CardVerification()
    }

    class CardTransaction {
        var currency = ""
    }

    class CardVerification {
        var pin = ""
    }

    class Card {
        val entry = Entry()
        val issuer = Issuer()
    }

    class Entry {
        var entryCode = ""
        var isContactlessCapable = false
    }

    class Issuer {
        var brand = ""
        var interfaceType = CardInterface.NONE
    }

    class Terminal {
        val profileObj = Profile()
    }

    class Profile {
        var level = Level.NONE
        var contactless = false

        fun hasContactless(): Boolean = contactless
    }
}
