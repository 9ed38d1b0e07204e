package com.lanranex.module.paymentpos.internal.messages

internal class ReferenceMessage : OutgoingMessage("2002", true) {
    private var operationNumber = ""
    private var authorizationCode = ""
    private var transactionDate = ""

    fun setOperationNumber(value: String) { operationNumber = value }
    fun setAuthorizationCode(value: String) { authorizationCode = value }
    fun setTransactionDate(value: String) { transactionDate = value }

    /**
     * The fields are joined with no separator or length, so the receiver must know each field's
     * width.
     */
    override fun buildBody(): String {
        val sb = StringBuilder()
        sb.append(operationNumber)
        sb.append(authorizationCode)
        sb.append(transactionDate)
        return sb.toString()
    }
}
