/*
 * Reads the device-change validation setting once, at construction, and reports whether device
 * changes are forbidden; forbidding is the default when the setting is absent.
 */
package com.lanranex.module.paymentpos.internal.connection

import com.lanranex.module.paymentpos.internal.model.ChangeValidation
import com.lanranex.module.paymentpos.internal.model.InitializationParameter

open class DeviceChangePolicy protected constructor(parameters: HashMap<String, String>?) :
    ParamMap(parameters) {
    private val changeValidation: ChangeValidation

    init {
        val key = InitializationParameter.DEVICE_CHANGE_VALIDATION_TYPE

        val default = ChangeValidation.NOT_ALLOW_DEVICE_CHANGE
        val value = getValue(key)
        // A present value must exactly match a ChangeValidation constant name, or valueOf throws
        // IllegalArgumentException and construction fails.
        changeValidation = if (value != null) ChangeValidation.valueOf(value) else default
    }

    fun isChangeNotAllowed(): Boolean {
        return changeValidation == ChangeValidation.NOT_ALLOW_DEVICE_CHANGE
    }
}
