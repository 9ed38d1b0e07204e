/*
 * Maps ResultStatus and TransactionResultType onto each other by constant name; valueOf throws
 * IllegalArgumentException when the target enum lacks that name.
 */
package com.lanranex.module.paymentpos.internal.mapper

import com.lanranex.module.paymentpos.TransactionResultType
import com.lanranex.module.paymentpos.internal.model.ResultStatus

internal object ResultTypeMapper {
    fun toResultType(status: ResultStatus): TransactionResultType = TransactionResultType.valueOf(status.name)
    fun toStatus(type: TransactionResultType): ResultStatus = ResultStatus.valueOf(type.name)

    /**
     * Renamed on the JVM because this extension would otherwise compile to the same signature as
     * toResultType(status).
     */
    @JvmName("resultTypeOf")
    fun ResultStatus.toResultType(): TransactionResultType = toResultType(this)

    @JvmName("statusOf")
    fun TransactionResultType.toStatus(): ResultStatus = toStatus(this)
}
