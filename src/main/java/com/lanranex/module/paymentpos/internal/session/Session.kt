/*
 * Base holding the optional session context and a per-message map from field keys to strings,
 * which readField passes to ProcessingRules.parse.
 */
package com.lanranex.module.paymentpos.internal.session

import com.lanranex.module.paymentpos.internal.tlv.FieldKey
import com.lanranex.module.paymentpos.internal.transaction.SessionContext

internal abstract class Session protected constructor(
    name: String,
    protected val processor: SessionContext?
) {
    protected val values: HashMap<FieldKey, String> = HashMap()
}
