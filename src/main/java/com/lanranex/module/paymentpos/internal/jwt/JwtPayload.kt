package com.lanranex.module.paymentpos.internal.jwt

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Payload of jwt token
 */
@Serializable
internal data class JWTPayload(
    val iss: String? = null,            // issuer
    val sub: String? = null,            // subject
    val exp: Long? = null,              // last valid timestamp
    val nbf: Long? = null,              // earliest valid timestamp
    val iat: Long? = null,              // issued at timestamp
    val jti: String? = null,            // token's id
    val aud: List<String>? = null,      // audience
    val tree: Map<String, @Contextual Any>? = null,
)
