/*
 * Authorization reply holding a message and a nullable data object with the token string, so
 * callers must handle data being null.
 */
package com.lanranex.module.paymentpos.internal.token

import kotlinx.serialization.Serializable

@Serializable
internal data class TokenDeviceAuthorizeResponse(
    private val message: String,
    val data: TokenDeviceAuthorizeResponseData?,
) {
    @Serializable
    internal data class TokenDeviceAuthorizeResponseData(
        val token: String,
    )
}
