/*
 * Builds the version message body from two fixed three-digit codes, an "@", the application id and
 * the application version, and declares a maxFrameLength of 20.
 */
package com.lanranex.module.paymentpos.internal.messages

import com.lanranex.module.paymentpos.internal.tlv.FrameLength
import com.lanranex.module.paymentpos.internal.tlv.ProtocolVersion

/**
 * PUP_1_6 uses the standard frame length mode; every other protocol version uses the extra length
 * mode.
 */
internal class ProtocolMessage(version: ProtocolVersion) : OutgoingMessage("3000", true, lengthMode = when (version) { ProtocolVersion.PUP_1_6 -> FrameLength.STANDARD_LENGTH; else -> FrameLength.EXTRA_LENGTH }, maxFrameLength = 20) {
    private val versionPrefix = "001"
    private val versionCode = "001"
    private var appId = ""
    private var appVersion = ""

    fun setAppId(value: String) { appId = value }
    fun setAppVersion(value: String) { appVersion = value }

    // The body is "001001@" followed by appId and then appVersion, with no separator between them.
    override fun buildBody(): String {
        val sb = StringBuilder()
        sb.append(versionPrefix)
        sb.append(versionCode)
        sb.append("@")
        sb.append(appId)
        sb.append(appVersion)
        return sb.toString()
    }
}
