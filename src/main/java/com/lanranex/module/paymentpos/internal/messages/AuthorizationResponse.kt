/*
 * Decodes an authorization response (code 0010) in init and builds an outgoing payload in
 * onBeforeEncode, with both directions branching on protocol version. The init block reads the
 * shared header, group, PIN-pad and counter fields and two length-prefixed blocks. It then follows
 * either the PUP_1_8_4 layout, with a TLV track block and '@'-delimited sections, or an older
 * layout whose optional fields are chosen from the distance to the next '@' through isChipLength.
 * hasData and isPinRequired tell callers whether a PIN block is present and whether one is still
 * needed.
 */
package com.lanranex.module.paymentpos.internal.messages

import com.lanranex.module.paymentpos.internal.model.ConfigKey
import com.lanranex.module.paymentpos.internal.defaults.SignatureRules
import com.lanranex.module.paymentpos.internal.events.SettingsManager
import com.lanranex.module.paymentpos.internal.tlv.CardMediaType
import com.lanranex.module.paymentpos.internal.tlv.ProtocolVersion
import com.lanranex.module.paymentpos.internal.tlv.TlvMap
import com.lanranex.module.paymentpos.internal.signature.SignatureHolder
import com.lanranex.module.paymentpos.internal.transaction.SessionContext
import com.lanranex.module.paymentpos.internal.transaction.CharsetHolder
import com.lanranex.module.paymentpos.internal.util.hexToBytes
import com.lanranex.module.paymentpos.internal.util.indexOf
import com.lanranex.module.paymentpos.internal.util.padLeft
import com.lanranex.module.paymentpos.internal.util.toHex
import com.lanranex.module.paymentpos.internal.util.toShort
import io.ktor.utils.io.core.toByteArray

internal class AuthorizationResponse(
    data: ByteArray,
    private val version: ProtocolVersion,
    transactionInfo: SessionContext?
) : DataMessage(
    messageCode = "0010",
    data = data,
    transactionInfo = transactionInfo
) {

    init {
        statusCode = readField(0, 1)
        formatCode = readField(1, 1)
        hasSecondaryData = readField(2, 1) == "1"
        transmissionFlag = readField(3, 1)
        val j = readField(4, 2).toInt()
        body = readField(6, j)
        var offset = j + 6

        posGroup = readField(offset, 3)
        offset += 3
        isPinPad = readField(offset, 1) == "1"
        offset++
        counter = readField(offset, 1).toInt()
        offset++

        val dl = readField(offset, 4).toInt()
        offset += 4
        dataBlock = readField(offset, dl)
        offset += dl

        val xl = readField(offset, 4).toInt()
        offset += 4
        extraBlock = readField(offset, xl)
        offset += xl

        // From PUP_1_8_4 on, a four-digit length precedes a TLV track block, and the result code
        // follows it.
        if (version >= ProtocolVersion.PUP_1_8_4) {
            val tl = readField(offset, 4).toInt()
            offset += 4
            trackData = TlvMap(readField(offset, tl))
            offset += tl
            resultCode = readField(offset, 4)
            offset += 4
            // The trace code is present only when isB23 is true, so every later offset shifts by 6
            // with it.
            if (isB23 == true) {
                traceCode = readField(offset, 6)
                offset += 6
            }
            // Skips one character before the section that runs up to the next '@'.
            offset++
            val index = data.indexOf('@'.code.toByte(), offset)
            // The section is read only if it can hold the 21 characters it needs: 16 security, 2
            // terminal, 1 short code and 2 sequence. Otherwise the offset jumps straight to the
            // '@'.
            if (index - offset >= 21) {
                securityBlock = readField(offset, 16)
                offset += 16
                terminalData = readField(offset, 2)
                offset += 2
                val shortCodes = readField(offset, 1)
                // One hex character is padded to four so it converts to two bytes; for example "A"
                // becomes "000A", which gives a short value of 10.
                shortCode = "000$shortCodes".hexToBytes().toShort()
                offset++
                terminalSequence = readField(offset, 2)
                offset += 2
            } else {
                offset = index
            }
            // Steps over the '@' before the two-character response code.
            offset++
            responseCode = readField(offset, 2)
            offset += 2
        } else {
            val index = data.indexOf('@'.code.toByte(), offset)
            // Distance from the offset to the next '@', or to the end of the data when no '@'
            // follows.
            val dataBlockLength = (if (index >= 0) index else data.size) - offset
            // A chip-length section always starts with a trace code, even when isB23 is false.
            if (isB23 == true || isChipLength(dataBlockLength)) {
                traceCode = readField(offset, 6)
                offset += 6
            }
            // For magstripe, 27 = 6 trace + 16 security + 2 terminal + 1 short code + 2 sequence.
            // Other media add the 12 CVM and 2 cvv characters, which gives 41.
            if (isChipLength(dataBlockLength)) {
                securityBlock = readField(offset, 16)
                offset += 16
                terminalData = readField(offset, 2)
                offset += 2
            }

            // Non-magstripe media carry a 12-character CVM field, kept only when it starts with
            // EMV tag 9F34 of length 03, followed by 2 characters for cvvCode.
            if (cardMediaType != CardMediaType.MAGSTRIPE) {
                val max = readField(offset, 12)
                cardVerificationInfo = if (max.startsWith("9F3403")) max.substring(6, 12) else ""
                offset += 12
                cvvCode = readField(offset, 2)
                offset += 2
            }

            if (isChipLength(dataBlockLength)) {
                val shortCodes = readField(offset, 1)
                shortCode = "000$shortCodes".hexToBytes().toShort()
                offset++
                terminalSequence = readField(offset, 2)
                offset += 2
            }
        }

        // Parsing continues from the final offset of whichever layout was used.
        parseAdditionalData(offset)
    }

    /**
     * Whether the length of the data up to '@' matches the expected one:
     * magnetic: 27 bytes
     * otherwise: 41 bytes
     */
    private fun isChipLength(length: Int) =
        (cardMediaType == CardMediaType.MAGSTRIPE && length == 27) ||
        cardMediaType != CardMediaType.MAGSTRIPE && length == 41

    /**
     * True only when a non-empty PIN block was parsed or set.
     */
    fun hasData() = !pinBlock.isNullOrEmpty()

    /**
     * A PIN is needed only for magstripe cards that lack a PIN block, and then only if online PIN
     * is enabled in settings or the terminal type has the special prefix.
     */
    fun isPinRequired() =
        !hasData() && cardMediaType == CardMediaType.MAGSTRIPE &&
        (SettingsManager[ConfigKey.PUP_MAGSTRIPE_PIN_ONLINE] == "1" || SignatureRules.isSpecialPrefix(SettingsManager[ConfigKey.EMV_TERMINAL_TYPE]))

    /**
     * shortCode must be non-null before this runs, since both layouts dereference it with !!. The
     * built string replaces payload.
     */
    override fun onBeforeEncode() {
        val result = buildString {
            append(processingCode)
            append(serviceType)
            append(if (isB3 == true) "1" else "0")
            append(cardEntryMode)
            // Length prefixes are zero-padded: a 16-digit card number gives "16", and a missing
            // one gives "00".
            append(cardNumber?.length?.padLeft(2) ?: "00")
            append(cardNumber)
            append(transactionAmount)
            append(if (isB23 == true) "1" else "0")
            append(specialFlag)
            append(trackTwo?.length?.padLeft(4) ?: "0000")
            append(trackTwo)
            append(trackThree?.length?.padLeft(4) ?: "0000")
            append(trackThree)
            if (version >= ProtocolVersion.PUP_1_8_4) {
                // An absent TLV map serializes as empty, so the length prefix becomes "0000".
                val tracks = trackData?.serialize().orEmpty()
                append(tracks.length.padLeft(4))
                append(tracks)
                append(emvBlock)
                append(extraCode)
                append("@")
                append(pinBlock)
                append(terminalData)
                // Counterpart of the shortCode decoding in init, which reads a single hex
                // character back.
                append(SignatureHolder.asBytes(shortCode!!).toHex().substring(3)) // without the three leading digits
                append(terminalSequence)
                append("@")
                append(cardSequence)
            } else {
                append(extraCode)
                append(pinBlock)
                append(terminalData)
                if (cardMediaType != CardMediaType.MAGSTRIPE) {
                    // The CVM results go out behind the same 9F3403 prefix that init checks for
                    // and strips when reading.
                    append("9F3403$cvmResults")
                    append(cryptogram)
                }
                append(SignatureHolder.asBytes(shortCode!!).toHex().substring(3)) // without the three leading digits
                append(terminalSequence)
            }
        }
        this.payload = result.toByteArray(CharsetHolder.charset)
    }

}
