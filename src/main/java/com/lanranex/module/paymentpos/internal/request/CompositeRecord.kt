/*
 * Builds the byte payload of a request created with ref 0xA5 and type 19 from the sixteen fields
 * below. Setters pass values through the inherited checkLength or checkEnum, so an overlong string
 * is stored as an empty string and no error is raised. encode() reads whatever the fields hold at
 * the moment it runs, so it shows the most recent setter calls and can be called repeatedly.
 */
package com.lanranex.module.paymentpos.internal.request

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.types.CardInterface
import com.lanranex.module.paymentpos.internal.types.Level
import com.lanranex.module.paymentpos.internal.model.State
import com.lanranex.module.paymentpos.internal.model.Status

/**
 * Sixteen fields written in encode() order. Only operationNumber, authorizationCode,
 * transactionDate, kind and level have setters; the other fields are always encoded from their
 * initial values.
 */
class CompositeRecord : BaseRequest(ref = 0xA5, type = 19) {
    private val kindLength = 1
    /**
     * Public to read, but outside code changes it only through setKind; encode() writes kind.code
     * into a part of width 1.
     */
    var kind: CardInterface = CardInterface.NONE
        private set
    /**
     * No setter exists for value, so its 129-wide part is always encoded from the empty string.
     */
    private val valueLength = 129; private var value = ""
    /**
     * info is the only field of this record whose encodeFixed call also receives the inherited
     * charset.
     */
    private val infoLength = 27; private var info = ""
    private val codeLength = 17; private var code = ""
    private val nameLength = 5; private var name = ""
    private val operationNumberLength = 5; private var operationNumber = ""
    private val authorizationCodeLength = 7; private var authorizationCode = ""
    private val transactionDateLength = 7; private var transactionDate = ""
    private val cityLength = 5; private var city = ""
    private val zipLength = 7; private var zip = ""
    private val countryLength = 5; private var country = ""
    private val noteLength = 161; private var note = ""
    private val tagLength = 3; private var tag = ""
    /**
     * status has no width constant because encode() appends status.code.toByte() as one raw byte,
     * which keeps only the low 8 bits of the code.
     */
    private var status: Status = Status.NO
    private val modeLength = 1
    private var mode: State = State.NONE
    private val levelLength = 1
    var level: Level = Level.NONE
        private set

    /**
     * A value longer than 5 characters comes back from checkLength as "", so a rejected call also
     * wipes any operation number stored earlier.
     */
    fun setOperationNumber(value: String) { operationNumber = checkLength(value, operationNumberLength) }
    fun setAuthorizationCode(value: String) { authorizationCode = checkLength(value, authorizationCodeLength) }
    fun setTransactionDate(value: String) { transactionDate = checkLength(value, transactionDateLength) }
    fun setKind(value: CardInterface) { kind = checkEnum(value) }
    fun setLevel(value: Level) { level = checkEnum(value) }

    /**
     * Each + on a ByteArray builds a new array, and the order of terms is the wire order. The
     * declared widths plus the single status byte sum to 1+129+27+17+5+5+7+7+5+7+5+161+3+1+1+1 =
     * 382.
     */
    override fun encode(): ByteArray = ByteArray(0) +
            PosMessage.encodeFixed(kind.code, kindLength) +
            PosMessage.encodeFixed(value, valueLength) +
            PosMessage.encodeFixed(info, infoLength, charset) +
            PosMessage.encodeFixed(code, codeLength) +
            PosMessage.encodeFixed(name, nameLength) +
            PosMessage.encodeFixed(operationNumber, operationNumberLength) +
            PosMessage.encodeFixed(authorizationCode, authorizationCodeLength) +
            PosMessage.encodeFixed(transactionDate, transactionDateLength) +
            PosMessage.encodeFixed(city, cityLength) +
            PosMessage.encodeFixed(zip, zipLength) +
            PosMessage.encodeFixed(country, countryLength) +
            PosMessage.encodeFixed(note, noteLength) +
            PosMessage.encodeFixed(tag, tagLength) +
            status.code.toByte() +
            PosMessage.encodeFixed(mode.code, modeLength) +
            PosMessage.encodeFixed(level.code, levelLength)
}
