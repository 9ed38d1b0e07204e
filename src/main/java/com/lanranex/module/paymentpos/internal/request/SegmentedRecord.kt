/*
 * Builds the payload for ref 0xA9 and type 8 from twenty-nine values that encode() appends in the
 * order segment1 to segment29. Positions 23 and 24 are segment23Flag and mode, and each is written
 * as one raw byte. There is no segment24 string because mode takes that slot. Every value has a
 * setter that checks it through the inherited checkLength, checkFlag or checkEnum. Four strings,
 * segment11, segment12, segment13 and segment16, can also be read from outside.
 */
package com.lanranex.module.paymentpos.internal.request

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.types.ErrorType

/**
 * Fields start as "", false or ErrorType.NONE, so encode() appends all twenty-nine parts even if
 * no setter has been called.
 */
class SegmentedRecord : BaseRequest(ref = 0xA9, type = 8) {
    private val segment1Length = 3; private var segment1 = ""
    private val segment2Length = 5; private var segment2 = ""
    private val segment3Length = 11; private var segment3 = ""
    private val segment4Length = 7; private var segment4 = ""
    private val segment5Length = 3; private var segment5 = ""
    private val segment6Length = 5; private var segment6 = ""
    private val segment7Length = 65; private var segment7 = ""
    private val segment8Length = 5; private var segment8 = ""
    private val segment9Length = 17; private var segment9 = ""
    private val segment10Length = 3; private var segment10 = ""
    /**
     * Readable from outside, but outside code can change it only through setSegment11 and its
     * width check of 7.
     */
    private val segment11Length = 7; var segment11 = ""
        private set
    private val segment12Length = 7; var segment12 = ""
        private set
    private val segment13Length = 3; var segment13 = ""
        private set
    private val segment14Length = 5; private var segment14 = ""
    private val segment15Length = 9; private var segment15 = ""
    private val segment16Length = 5; var segment16 = ""
        private set
    private val segment17Length = 5; private var segment17 = ""
    private val segment18Length = 33; private var segment18 = ""
    /**
     * segment19 is the only part of this record whose encodeFixed call also receives the inherited
     * charset.
     */
    private val segment19Length = 21; private var segment19 = ""
    /**
     * At 253, segment20 is the widest part and takes more than a third of the declared total
     * width.
     */
    private val segment20Length = 253; private var segment20 = ""
    private val segment21Length = 6; private var segment21 = ""
    private val segment22Length = 5; private var segment22 = ""
    /**
     * The flag is not passed to encodeFixed. encode() writes it directly as byte 1 for true or 0
     * for false.
     */
    private var segment23Flag = false
    /**
     * Named mode, but it holds an ErrorType. encode() writes mode.code.toByte(), keeping only the
     * low 8 bits of the code.
     */
    private var mode: ErrorType = ErrorType.NONE
    private val segment25Length = 129; private var segment25 = ""
    private val segment26Length = 7; private var segment26 = ""
    private val segment27Length = 33; private var segment27 = ""
    private val segment28Length = 3; private var segment28 = ""
    private val segment29Length = 7; private var segment29 = ""

    /**
     * Every string setter stores "" when the input is longer than its width. For example,
     * setSegment1("ABCD") against width 3 leaves segment1 empty and discards its earlier value.
     */
    fun setSegment1(value: String) { segment1 = checkLength(value, segment1Length) }
    fun setSegment2(value: String) { segment2 = checkLength(value, segment2Length) }
    fun setSegment3(value: String) { segment3 = checkLength(value, segment3Length) }
    fun setSegment4(value: String) { segment4 = checkLength(value, segment4Length) }
    fun setSegment5(value: String) { segment5 = checkLength(value, segment5Length) }
    fun setSegment6(value: String) { segment6 = checkLength(value, segment6Length) }
    fun setSegment7(value: String) { segment7 = checkLength(value, segment7Length) }
    fun setSegment8(value: String) { segment8 = checkLength(value, segment8Length) }
    fun setSegment9(value: String) { segment9 = checkLength(value, segment9Length) }
    fun setSegment10(value: String) { segment10 = checkLength(value, segment10Length) }
    fun setSegment11(value: String) { segment11 = checkLength(value, segment11Length) }
    fun setSegment12(value: String) { segment12 = checkLength(value, segment12Length) }
    fun setSegment13(value: String) { segment13 = checkLength(value, segment13Length) }
    fun setSegment14(value: String) { segment14 = checkLength(value, segment14Length) }
    fun setSegment15(value: String) { segment15 = checkLength(value, segment15Length) }
    fun setSegment16(value: String) { segment16 = checkLength(value, segment16Length) }
    fun setSegment17(value: String) { segment17 = checkLength(value, segment17Length) }
    fun setSegment18(value: String) { segment18 = checkLength(value, segment18Length) }
    fun setSegment19(value: String) { segment19 = checkLength(value, segment19Length) }
    fun setSegment20(value: String) { segment20 = checkLength(value, segment20Length) }
    fun setSegment21(value: String) { segment21 = checkLength(value, segment21Length) }
    fun setSegment22(value: String) { segment22 = checkLength(value, segment22Length) }
    /**
     * checkFlag accepts both true and false and only marks the record valid, so this setter cannot
     * reject a value.
     */
    fun setSegment23Flag(value: Boolean) { segment23Flag = checkFlag(value) }
    /**
     * checkEnum returns any constant unchanged, including ErrorType.NONE, and marks the record
     * valid.
     */
    fun setMode(value: ErrorType) { mode = checkEnum(value) }
    fun setSegment25(value: String) { segment25 = checkLength(value, segment25Length) }
    fun setSegment26(value: String) { segment26 = checkLength(value, segment26Length) }
    fun setSegment27(value: String) { segment27 = checkLength(value, segment27Length) }
    fun setSegment28(value: String) { segment28 = checkLength(value, segment28Length) }
    fun setSegment29(value: String) { segment29 = checkLength(value, segment29Length) }

    /**
     * The widths of segment1 to segment22 sum to 483. Adding the flag byte and the mode byte gives
     * 485. Adding 129+7+33+3+7 for segment25 to segment29 gives 664 declared in total. Moving a
     * term changes every later offset.
     */
    override fun encode(): ByteArray = ByteArray(0) +
            PosMessage.encodeFixed(segment1, segment1Length) +
            PosMessage.encodeFixed(segment2, segment2Length) +
            PosMessage.encodeFixed(segment3, segment3Length) +
            PosMessage.encodeFixed(segment4, segment4Length) +
            PosMessage.encodeFixed(segment5, segment5Length) +
            PosMessage.encodeFixed(segment6, segment6Length) +
            PosMessage.encodeFixed(segment7, segment7Length) +
            PosMessage.encodeFixed(segment8, segment8Length) +
            PosMessage.encodeFixed(segment9, segment9Length) +
            PosMessage.encodeFixed(segment10, segment10Length) +
            PosMessage.encodeFixed(segment11, segment11Length) +
            PosMessage.encodeFixed(segment12, segment12Length) +
            PosMessage.encodeFixed(segment13, segment13Length) +
            PosMessage.encodeFixed(segment14, segment14Length) +
            PosMessage.encodeFixed(segment15, segment15Length) +
            PosMessage.encodeFixed(segment16, segment16Length) +
            PosMessage.encodeFixed(segment17, segment17Length) +
            PosMessage.encodeFixed(segment18, segment18Length) +
            PosMessage.encodeFixed(segment19, segment19Length, charset) +
            PosMessage.encodeFixed(segment20, segment20Length) +
            PosMessage.encodeFixed(segment21, segment21Length) +
            PosMessage.encodeFixed(segment22, segment22Length) +
            (if (segment23Flag) 1 else 0).toByte() +
            mode.code.toByte() +
            PosMessage.encodeFixed(segment25, segment25Length) +
            PosMessage.encodeFixed(segment26, segment26Length) +
            PosMessage.encodeFixed(segment27, segment27Length) +
            PosMessage.encodeFixed(segment28, segment28Length) +
            PosMessage.encodeFixed(segment29, segment29Length)
}
