/*
 * Base device session: id and kind are fixed at construction, the identity fields start null, and
 * isEnabled mirrors the mutable enabled flag, which starts false.
 */
package com.lanranex.module.paymentpos.internal.transaction

import com.lanranex.module.paymentpos.internal.model.DeviceKind

abstract class SessionContext(
    val id: String,
    val type: DeviceKind,
) {
    var serialNumber: String? = null
    var softwareName: String? = null
    var softwareVersion: String? = null
    var manufacturerCode: String? = null
    var manufacturerName: String? = null
    var modelCode: String? = null
    var modelName: String? = null
    var enabled: Boolean = false
    val isEnabled: Boolean get() = enabled
}
