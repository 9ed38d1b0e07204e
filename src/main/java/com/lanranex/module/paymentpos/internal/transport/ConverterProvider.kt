package com.lanranex.module.paymentpos.internal.transport

/** Gives the decoder that PosMessage.convert uses. */
internal object ConverterProvider {
    fun instance(): StringDecoder = Base64Decoder
}
