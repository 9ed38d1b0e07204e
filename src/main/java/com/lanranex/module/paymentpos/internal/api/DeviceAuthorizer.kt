/*
 * Sends a device authorization request as the body of a POST to token/devices/authorize and
 * decodes the reply.
 */
package com.lanranex.module.paymentpos.internal.api

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody

import com.lanranex.module.paymentpos.internal.token.TokenDeviceAuthorizeRequest
import com.lanranex.module.paymentpos.internal.token.TokenDeviceAuthorizeResponse

internal object DeviceAuthorizer {
    suspend fun authorizeDevice(request: TokenDeviceAuthorizeRequest): TokenDeviceAuthorizeResponse {
        val client = ApiClient.createClient("token/devices/authorize")
        // The client is made per call and closed by use, even when the request throws.
        return client.use {
            client.post {
                setBody(request)
            }.body()
        }
    }
}
