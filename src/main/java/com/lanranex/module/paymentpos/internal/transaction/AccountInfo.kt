package com.lanranex.module.paymentpos.internal.transaction

import com.lanranex.module.paymentpos.internal.model.EntryMode

/**
 * Starts blank: entry mode NONE, not approved, and every card string empty.
 */
internal class AccountInfo {
    var mode: EntryMode = EntryMode.NONE
    var approved: Boolean = false
    var pan: String = ""
    var track2: String = ""
    var expiry: String = ""
    var holder: String = ""
}
