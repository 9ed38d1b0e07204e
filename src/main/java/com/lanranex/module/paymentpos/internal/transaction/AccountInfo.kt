package com.lanranex.module.paymentpos.internal.transaction

import com.lanranex.module.paymentpos.internal.model.EntryMode

/**
 * Starts blank: entry mode NONE, not expired, and every card string empty.
 */
internal class AccountInfo {
    var mode: EntryMode = EntryMode.NONE
    var isExpiredCard: Boolean = false
    var pan: String = ""
    var serviceCode: String = ""
    var track1: String = ""
    var track2: String = ""
}
