/*
 * Holds the records of one parsed message, one field per record kind, each starting as an empty
 * default instance. parseMessage runs RecordParser over raw bytes and files each record by its
 * type code, and readers then use result, shortResponse and details. runSuspending lets blocking
 * callers run suspend code.
 */
package com.lanranex.module.paymentpos.internal.transport

import com.lanranex.module.paymentpos.internal.message.RecordParser
import com.lanranex.module.paymentpos.internal.records.CardDataRecord
import com.lanranex.module.paymentpos.internal.records.DetailResponse
import com.lanranex.module.paymentpos.internal.records.ExtraDataRecord
import com.lanranex.module.paymentpos.internal.records.HeaderRecord
import com.lanranex.module.paymentpos.internal.records.HeaderResponse
import com.lanranex.module.paymentpos.internal.records.ShortResponse
import com.lanranex.module.paymentpos.internal.records.TransactionRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.CoroutineContext

internal class MessageContainer {
    var headerBlock: HeaderRecord = HeaderRecord(); private set
    var dataBlock: TransactionRecord = TransactionRecord(); private set
    var signBlock: ShortResponse = ShortResponse(); private set
    var bankBlock: HeaderResponse = HeaderResponse(); private set
    var cardBlock: CardDataRecord = CardDataRecord(); private set
    var detailBlock: DetailResponse = DetailResponse(); private set
    var extraBlock: ExtraDataRecord = ExtraDataRecord(); private set

    /** The blocks under the names the message builders read. */
    val result: TransactionRecord get() = dataBlock
    val shortResponse: ShortResponse get() = signBlock
    /**
     * Built anew on each read from the current detail block.
     */
    val details: Details get() = Details(detailBlock.authCode, detailBlock.rrn)

    /** Authorization code and operation number of an answer. */
    class Details(val authorizationCode: String, val operationNumber: String)

    /**
     * Unlisted type codes are ignored, a later record of one kind replaces an earlier one, and
     * kinds absent from data keep their previous value; a record whose code matches but whose
     * class does not makes the cast throw.
     */
    fun parseMessage(data: ByteArray) {
        val parser = RecordParser()
        parser.parse(data)
        for (block in parser.records) {
            when (block.typeCode.toInt()) {
                0x1A -> headerBlock = block as HeaderRecord
                0x2A -> dataBlock = block as TransactionRecord
                0x9F -> signBlock = block as ShortResponse
                0x4A -> bankBlock = block as HeaderResponse
                0x5A -> cardBlock = block as CardDataRecord
                0x9A -> detailBlock = block as DetailResponse
                0x7B -> extraBlock = block as ExtraDataRecord
            }
        }
    }

    companion object {
        /**
         * Blocks the calling thread until block finishes, returning its value or rethrowing its
         * exception.
         */
        @JvmStatic
        fun <T> runSuspending(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T =
            runBlocking(context) { block() }
    }
}
