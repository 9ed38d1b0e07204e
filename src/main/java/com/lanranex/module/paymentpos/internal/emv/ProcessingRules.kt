/*
 * Reads and writes, per terminal vendor, the proprietary data block carried in POS messages. A
 * static table keyed by vendor code gives each vendor's tag width and whether lengths are
 * hexadecimal. It also lists the fields each vendor carries, with their tags, length widths and
 * transformers. findRules picks a table entry from the session's manufacturer code. parse turns an
 * incoming block into a FieldKey map, and serializeFields with encodeEntries builds a block from
 * such a map.
 */
package com.lanranex.module.paymentpos.internal.emv

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.model.Language
import com.lanranex.module.paymentpos.internal.events.TerminalRegistry.VendorRegistry
import com.lanranex.module.paymentpos.internal.messages.Message
import com.lanranex.module.paymentpos.internal.tlv.Direction
import com.lanranex.module.paymentpos.internal.tlv.FieldKey
import com.lanranex.module.paymentpos.internal.tlv.ProprietaryDataParameters
import com.lanranex.module.paymentpos.internal.tlv.ProprietaryDataTypeParameters
import com.lanranex.module.paymentpos.internal.transaction.SessionContext

internal object ProcessingRules {
    /**
     * The first two arguments are the tag width and the hexadecimal-length flag, consistent with
     * the tags: the first two profiles use four-character tags with decimal lengths, the third
     * two-character tags with hex lengths.
     */
    private val rulesByProfile: HashMap<String, ProprietaryDataParameters> =
        hashMapOf(
            VendorRegistry.PaxVendor.instance.code to
                ProprietaryDataParameters(
                    4,
                    false,
                    hashMapOf(
                        FieldKey.DONATIONS to
                            ProprietaryDataTypeParameters(true, 3, "PX05", "PX04"),
                        FieldKey.UI_LANGUAGE to
                            ProprietaryDataTypeParameters(
                                true,
                                2,
                                outTag = "PX06",
                                outTransformer = { code: String? ->
                                    when (code) {
                                        // Maps the language code to a two-digit number. Venezuelan
                                        // shares 00 with Spanish, Brazilian shares 06 with
                                        // Portuguese, and any unlisted or null code falls back to
                                        // 00.
                                        Language.SPANISH.code, Language.VENEZUELAN.code -> "00"
                                        Language.CATALAN.code -> "01"
                                        Language.ENGLISH.code -> "02"
                                        Language.FRENCH.code -> "03"
                                        Language.GERMAN.code -> "04"
                                        Language.ITALIAN.code -> "05"
                                        Language.PORTUGUESE.code, Language.BRAZILIAN.code -> "06"
                                        Language.GALICIAN.code -> "07"
                                        Language.BASQUE.code -> "08"
                                        Language.VALENCIAN.code -> "09"
                                        else -> "00"
                                    }
                                },
                            ),
                    ),
                ),
            VendorRegistry.VerifoneVendor.instance.code to
                ProprietaryDataParameters(
                    4,
                    false,
                    hashMapOf(
                        FieldKey.DONATIONS to
                            ProprietaryDataTypeParameters(true, 3, "VX07", "VX06"),
                    ),
                ),
            VendorRegistry.IngenicoVendor.instance.code to
                ProprietaryDataParameters(
                    2,
                    true,
                    hashMapOf(
                        FieldKey.DONATIONS to
                            ProprietaryDataTypeParameters(true, 2, "5F", "5F"),
                    ),
                ),
        )

    @JvmStatic
    private fun findRules(session: SessionContext): ProprietaryDataParameters? {
        // Profiles are keyed by vendor code but matched against the session manufacturerCode. Any other
        // manufacturer has no rules, so none of its fields are parsed or written.
        return rulesByProfile[session.manufacturerCode]
    }

    /**
     * True only when the session's manufacturer has a profile that lists the field and marks it
     * available.
     */
    fun isFieldEnabled(session: SessionContext, fieldId: FieldKey): Boolean {
        val vr = findRules(session) ?: return false
        val fr = vr.proprietaryDataTypeCatalog[fieldId] ?: return false
        return fr.available
    }

    // Proprietary block: '@', a 3-digit length, then tag / length / value entries.
    @JvmStatic
    fun parse(
        session: SessionContext?,
        message: Message,
        start: Int,
        direction: Direction,
        fields: HashMap<FieldKey, String>,
    ): Int {
        var position = start
        // The map is emptied first, so every early return leaves the caller with no fields.
        fields.clear()
        // Without a session, or without a leading '@' at start, nothing is consumed and start
        // itself is returned.
        if (session == null || message.length <= position || message.readString(position, 1) != "@") {
            return position
        }

        position++
        val dataLength = message.readString(position, 3).toInt()
        position += 3
        // A zero length returns just past the four header characters; a non-numeric length throws
        // NumberFormatException.
        if (dataLength <= 0) {
            return position
        }

        val vr = findRules(session)
        if (vr == null || vr.tagLength <= 0) {
            // With no rules for this manufacturer, the whole block is skipped by its declared length.
            return position + dataLength
        }

        // The block ends at start + 4 + dataLength. For example, at start 10, @012PX04005ABCDE
        // reads tag PX04 up to 18, length 005 up to 21 and value ABCDE up to 26, which is start +
        // 16.
        while (position < start + dataLength + 3) {
            val tag = message.readString(position, vr.tagLength)
            position += vr.tagLength

            val fieldId = vr.findType(tag, direction)
            // A tag of the other direction still gives the width of its length, so it is stepped
            // over with its value; after a tag with no rule at all the rest of the block is skipped.
            val ruleId = fieldId ?: vr.findType(tag, if (direction == Direction.IN) Direction.OUT else Direction.IN)
            val fr = if (ruleId != null) vr.proprietaryDataTypeCatalog[ruleId] else null

            if (ruleId == null || fr == null) {
                // Jumps to the first character after the block, which also ends the loop.
                position = start + dataLength + 4
                continue
            }

            val valueLengthStr = message.readString(position, fr.lengthLength)
            var valueLength: Int

            // Hex profiles read a length such as 0A as 10 characters.
            if (vr.isLengthHexadecimal) {
                valueLength = valueLengthStr.toInt(16)
            } else {
                valueLength = valueLengthStr.toInt()
            }

            position += fr.lengthLength

            val rawValue = message.readString(position, valueLength)
            position += valueLength

            val value = fr.transform(direction, rawValue)

            // Values under an opposite-direction tag, and values whose transform gives null, are
            // read past but not stored.
            if (value != null && fieldId != null) {
                fields[fieldId] = value
            }
        }

        // The returned offset is just past the last entry read, normally the end of the block.
        return position
    }

    @JvmStatic
    fun serializeFields(
        session: SessionContext?,
        direction: Direction,
        fields: HashMap<FieldKey, String>,
    ): String {
        val result = StringBuilder()

        // With no session, or with no field that has both a rule and a tag, the result is an empty
        // string rather than an @000 block.
        if (session != null) {
            val tlvData = encodeEntries(session, fields, direction)
            if (tlvData.isNotEmpty()) {
                // The header length counts all entry characters and is padded to the three digits
                // parse reads.
                result.append("@").append(PosMessage.padLeft(tlvData.length, 3, '0')).append(tlvData)
            }
        }

        return result.toString()
    }

    @JvmStatic
    private fun encodeEntries(
        session: SessionContext,
        fields: HashMap<FieldKey, String>,
        direction: Direction,
    ): String {
        val tlv = StringBuilder()

        // Entries follow HashMap iteration order, which is unspecified; parse reads entries in
        // sequence, so it does not depend on this order.
        for ((fieldId, fieldValue) in fields) {
            val vr = findRules(session) ?: continue
            // Fields without a profile entry for this manufacturer are left out of the block.
            val fr = vr.proprietaryDataTypeCatalog[fieldId] ?: continue

            val tag = fr.getTag(direction)
            if (tag != null && tag.isNotEmpty()) {
                tlv.append(tag)
                // The length counts the transformed value, zero-padded, in hexadecimal for profiles
                // flagged that way as the parser reads it, otherwise in decimal.
                val value = fr.transform(direction, fieldValue).orEmpty()
                // For example, a three-character value under tag 5F with a two-digit hex width is
                // written as 5F03 plus the value; with a three-digit decimal width, its length is
                // written as 003.
                tlv.append(if (vr.isLengthHexadecimal) "%0${fr.lengthLength}X".format(value.length) else PosMessage.padLeft(value.length, fr.lengthLength, '0'))
                tlv.append(value)
            }
        }

        return tlv.toString()
    }
}
