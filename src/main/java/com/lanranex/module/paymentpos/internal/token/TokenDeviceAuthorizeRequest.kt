/*
 * Builds and signs a device authorization request. send joins all nine fields in declaration order
 * with no separators, encodes the result as UTF-8, and computes an HMAC-SHA256 over it, keyed with
 * the bytes of the device serial number.
 */
package com.lanranex.module.paymentpos.internal.token

import com.lanranex.module.paymentpos.internal.defaults.CryptoUtils
import com.lanranex.module.paymentpos.internal.util.toHex
import kotlinx.serialization.Serializable

@Serializable
internal data class TokenDeviceAuthorizeRequest(
    private val deviceSerialNumber: String,
    private val commerceNumber: String,
    private val softwareName: String,
    private val softwareVersion: String,
    private val deviceManufacturer: String,
    private val deviceModel: String,
    private val deviceSoftware: String,
    private val deviceVersion: String,
    private val timestamp: String,
) {
    /** Hex HMAC-SHA256 that [send] sets. */
    private var signature: String = ""

    /**
     * Must run before the request is serialized, because signature is set only here. It returns
     * the same instance so the call can be chained.
     */
    fun send(): TokenDeviceAuthorizeRequest {
        val payload = listOf(
            deviceSerialNumber,
            commerceNumber,
            softwareName,
            softwareVersion,
            deviceManufacturer,
            deviceModel,
            deviceSoftware,
            deviceVersion,
            timestamp,
        )
            .joinToString("")
            .encodeToByteArray()

        val signature = CryptoUtils.hmacSha256(
            data = payload,
            key = deviceSerialNumber.encodeToByteArray(),
        )

        this.signature = signature.toHex()

        return this
    }
}
