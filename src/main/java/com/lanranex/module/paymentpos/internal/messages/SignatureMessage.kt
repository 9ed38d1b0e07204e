/*
 * Treats the whole 0040 payload from position 0 as a signature record and parses it at
 * construction through parseSignature, which fills the holder fields below.
 */
package com.lanranex.module.paymentpos.internal.messages

import com.lanranex.module.paymentpos.internal.tlv.ImageFormat
import com.lanranex.module.paymentpos.internal.tlv.VerificationMethod
import com.lanranex.module.paymentpos.internal.signature.SignatureHolder

/**
 * Message 0040 - Signature capture
 */
internal class SignatureMessage(data: ByteArray) : Message(
    expectedHex = "0040",
    channelMessage = data
), SignatureHolder {

    // Signature data
    override var transactionId: String? = null
    override var authMethod: VerificationMethod? = null
    override var dataLength: Int? = null
    /**
     * These stay null unless the signature is digitized and its data length is positive.
     */
    override var referenceCode: String? = null
    override var signatureType: ImageFormat? = null
    override var signatureData: ByteArray? = null

    init {
        // Parse signature
        SignatureHolder.SignatureParser.parseSignature(this, this, 0)
    }

}
