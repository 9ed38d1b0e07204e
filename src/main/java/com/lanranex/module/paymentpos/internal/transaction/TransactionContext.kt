/*
 * Holds per-transaction state on top of an empty ParamMap: the current entry mode, starting at
 * NONE, and an optional device message.
 */
package com.lanranex.module.paymentpos.internal.transaction

import com.lanranex.module.paymentpos.internal.connection.ParamMap
import com.lanranex.module.paymentpos.internal.model.EntryMode
import com.lanranex.module.paymentpos.internal.messages.DataMessage

internal class TransactionContext : ParamMap(null) {
    var state: EntryMode = EntryMode.NONE

    var device: DataMessage? = null
}
