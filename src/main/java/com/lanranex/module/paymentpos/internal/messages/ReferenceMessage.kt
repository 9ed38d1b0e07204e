package com.lanranex.module.paymentpos.internal.messages

internal class ReferenceMessage : OutgoingMessage("2002", true) {
    private var partOne = ""
    private var partTwo = ""
    private var partThree = ""

    fun setPartOne(value: String) { partOne = value }
    fun setPartTwo(value: String) { partTwo = value }
    fun setPartThree(value: String) { partThree = value }

    /**
     * The parts are joined with no separator or length, so the receiver must know each part's
     * width.
     */
    override fun buildBody(): String {
        val sb = StringBuilder()
        sb.append(partOne)
        sb.append(partTwo)
        sb.append(partThree)
        return sb.toString()
    }
}
