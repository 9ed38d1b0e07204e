/*
 * Base for protocol messages: it keeps a four-character code and the raw payload bytes, decodes
 * fixed-width text fields with the charset from CharsetHolder, and encodes back to code, padded
 * length and payload text. Subclasses parse in their init blocks, so malformed input fails during
 * construction. The companion factory joins frame payloads, picks the subclass by code and turns
 * any construction failure into null.
 */
package com.lanranex.module.paymentpos.internal.messages

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.tlv.Direction
import com.lanranex.module.paymentpos.internal.tlv.ProtocolVersion
import com.lanranex.module.paymentpos.internal.emv.ProcessingRules
import com.lanranex.module.paymentpos.internal.session.Session
import com.lanranex.module.paymentpos.internal.transaction.SessionContext
import com.lanranex.module.paymentpos.internal.transaction.CharsetHolder
import com.lanranex.module.paymentpos.internal.transaction.FrameBuilder

internal abstract class Message protected constructor(
    private val code: String,
    protected var payload: ByteArray,
    processor: SessionContext? = null
) : Session(code, processor) {

    /** Named-argument form used by the 0101, 0040 and 2010 messages. */
    constructor(expectedHex: String, channelMessage: ByteArray) : this(expectedHex, channelMessage, null)

    /**
     * The Int argument is a payload position; it is passed with the session context, this message,
     * Direction.IN and the values map to ProcessingRules.parse, whose Int result is returned.
     */
    protected fun readField(length: Int): Int =
        ProcessingRules.parse(
            processor,
            this,
            length,
            Direction.IN,
            values
        )

    /**
     * Offset and length count bytes of payload, not characters; a range past the end throws
     * IndexOutOfBoundsException.
     */
    fun readString(offset: Int, length: Int): String =
        String(payload, offset, length, CharsetHolder.getCharset())

    /**
     * Byte count of the payload, which parseAdditionalData uses for its bounds check and encode
     * uses for the length field.
     */
    val length: Int
        get() = payload.size

    /**
     * The length field is built by PosMessage.padLeft from the byte count at width 4, while the
     * payload is appended as decoded text in the same charset.
     */
    fun encode(): String{
        return StringBuilder()
            .append(code)
            .append(PosMessage.padLeft(payload.size, 4, 0.toChar(), 2))
            .append(String(payload, 0, payload.size, CharsetHolder.getCharset()))
            .toString()

    }

    companion object MessageFactory {
        // Joins the payloads of all frames and builds the message for the first frame's code.
        fun parse(
            frames: ArrayList<FrameBuilder>,
            version: ProtocolVersion,
            channel: SessionContext?
        ): Message? {
            try {
                var payload = ByteArray(0)
                // Payloads are joined in list order, so frames must arrive ordered.
                for (f in frames) payload += f.payLoad

                // Only the first frame's data selects the type; an empty list throws here and the
                // catch returns null.
                val code = frames[0].data

                // Each constructor parses eagerly, so a short or non-numeric payload throws inside
                // this when and is caught below.
                return when (code) {
                    "0100" -> Message0100(payload, version, channel)
                    "0102" -> Message0102(payload, channel)
                    "0010" -> AuthorizationResponse(payload, version, channel)
                    "0060" -> PinEntryResult(payload)
                    "0040" -> SignatureMessage(payload)
                    "2010" -> ResponseMessage(payload)
                    "2011" -> Message2011(payload)
                    "4011" -> Message4011(payload)
                    "4910" -> Message4910(payload)
                    "4012" -> TransferEvent(payload)
                    "4013" -> Message4013(payload)
                    "3010" -> UpdateResponse(payload)
                    "2012" -> SignatureInfo(payload)
                    "6002" -> CardPositionEvent(payload)

                    "1010" -> ErrorEvent(payload)
                    "1011" -> WaitEvent(payload)
                    "1012" -> CurrencyEvent(payload)
                    "1013" -> ReadEvent(payload)
                    "1014" -> AuthEvent(payload)
                    "2013" -> Message2013(payload)
                    "0300" -> ReconciliationRequest(payload, version, channel)
                    "0400" -> ReversalRequest(payload, channel)
                    "0101" -> AuthorizationMessage(payload)
                    "0200" -> FinancialRequest(payload, version, channel)
                    "0320" -> AdviceRequest(payload, channel)
                    "0080" -> Message0080(payload)
                    else -> null
                }
            } catch (e: Exception) {
                // Unknown codes and malformed payloads both yield null, so callers cannot tell
                // them apart.
                return null
            }
        }
    }
}
