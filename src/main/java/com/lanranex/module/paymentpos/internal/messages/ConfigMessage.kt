/*
 * Builds a text body from a 10-digit zero-padded amount, two spaces and an optional two-digit
 * batch number. Just before sending, it adds donation and UI-language fields to the message's
 * field map when the session context allows them.
 */
package com.lanranex.module.paymentpos.internal.messages

import com.lanranex.module.paymentpos.internal.emv.ProcessingRules
import com.lanranex.module.paymentpos.internal.tlv.FieldKey
import com.lanranex.module.paymentpos.internal.tlv.ProtocolVersion
import com.lanranex.module.paymentpos.internal.transaction.SessionContext

internal class ConfigMessage(sessionContext: SessionContext, version: ProtocolVersion) : OutgoingMessage("1000", true, channel = sessionContext) {
    private var amount = 0L
    private val sequence = "  "
    private var batchNumber = -1
    private var donations = ""
    private var uiLanguage = ""

    fun setAmount(value: Long) { amount = value }
    fun setBatchNumber(value: Int) { batchNumber = value }
    fun setDonations(value: String) { donations = value }
    fun setUiLanguage(value: String) { uiLanguage = value }

    override fun buildBody(): String {
        val sb = StringBuilder()
        sb.append(amount.toString().padStart(10, '0'))
        sb.append(sequence)
        // A negative batch number, such as the default -1, leaves the batch out: amount 1250 with
        // batch 3 gives "0000001250  03", and without a batch it gives "0000001250  ".
        if (batchNumber >= 0) {
            sb.append(batchNumber.toString().padStart(2, '0'))
        }
        return sb.toString()
    }

    override fun beforeSend() {
        val ctx = channel
        if (ctx != null) {
            // An extra field is added only if the session context exists, ProcessingRules enables
            // that field and its value is non-empty.
            if (ProcessingRules.isFieldEnabled(ctx, FieldKey.DONATIONS) && donations.isNotEmpty()) {
                (values as MutableMap<FieldKey, String>)[FieldKey.DONATIONS] = donations
            }
            if (ProcessingRules.isFieldEnabled(ctx, FieldKey.UI_LANGUAGE) && uiLanguage.isNotEmpty()) {
                (values as MutableMap<FieldKey, String>)[FieldKey.UI_LANGUAGE] = uiLanguage
            }
        }
    }
}
