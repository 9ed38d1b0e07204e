package com.lanranex.module.paymentpos.internal.transaction

import com.lanranex.module.paymentpos.internal.model.DeviceKind

/**
 * id and type are fixed at construction. The other fields stay null, and enabled stays false,
 * until set.
 */
abstract class SessionContext(
    val id: String,
    val type: DeviceKind,
) {
    var displayName: String? = null
    var hostAddress: String? = null
    var deviceModel: String? = null
    var firmware: String? = null
    var vendor: String? = null
    var serialNumber: String? = null
    var location: String? = null
    var enabled: Boolean = false
    val isEnabled: Boolean get() = enabled
}
