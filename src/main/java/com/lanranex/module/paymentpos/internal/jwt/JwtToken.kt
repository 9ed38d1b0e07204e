package com.lanranex.module.paymentpos.internal.jwt

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.defaults.Clock

/**
 * The jwt token that wraps a jwt [token] as [String].
 */
internal class JwtToken(
    private val token: String
) {
    private val payload: JWTPayload

    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    init {
        val jwtParts = token.split(".")
        if (jwtParts.size != 3) {
            throw RuntimeException("The token was expected to have 3 parts, but got ${jwtParts.size}.")
        }

        // TODO: check header
        val header = Json.decodeFromString<HashMap<String, String>>(PosMessage.convert(jwtParts[0]))

        // TODO: check algorithms
        payload = json.decodeFromString(PosMessage.convert(jwtParts[1]))

        val expectedSignature = jwtParts[2]
        // TODO: check signature
    }

    /** True once the token is past its exp, or when it was issued more than [time] seconds ahead of this clock. */
    fun isExpired(time: Long): Boolean {
        val now = Clock.timestamp()
        val futureTimestampLimit = now + time
        val pastTimestampLimit = now

        val validTimeCondition = (payload.exp == null || payload.exp >= pastTimestampLimit) && (payload.iat == null || payload.iat <= futureTimestampLimit)
        return !validTimeCondition
    }

    override fun toString() : String {
        return token
    }
}
