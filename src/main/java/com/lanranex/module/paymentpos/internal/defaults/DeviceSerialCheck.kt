package com.lanranex.module.paymentpos.internal.defaults

import com.lanranex.module.paymentpos.internal.events.SettingsManager
import com.lanranex.module.paymentpos.internal.model.ConfigKey
import com.lanranex.module.paymentpos.internal.transaction.SessionContext

/** Device-serial-mismatch helper. */
object DeviceSerialCheck {
    /** True when a device serial is stored and differs from the session's. */
    @JvmStatic
    fun isSerialMismatch(session: SessionContext): Boolean {
        val bound = SettingsManager.getValue(ConfigKey.DEVICE_SERIAL_NUMBER)
        // An empty stored serial means none is bound, so every session passes.
        return bound.isNotEmpty() && bound != session.serialNumber
    }

    /** Persists the session's serial as the bound device serial. */
    @JvmStatic
    fun storeSerialNumber(session: SessionContext): Any {
        // Throws if serialNumber is null, and then nothing is stored.
        SettingsManager.setValue(ConfigKey.DEVICE_SERIAL_NUMBER, session.serialNumber!!)
        SettingsManager.save()
        return Unit
    }

    /** Clears the stored device serial and commerce number. */
    @JvmStatic
    fun clearDeviceIdentifiers(): Any {
        // Both keys are set before one save call.
        SettingsManager.setValue(ConfigKey.DEVICE_SERIAL_NUMBER, "")
        SettingsManager.setValue(ConfigKey.COMMERCE_NUMBER, "")
        SettingsManager.save()
        return Unit
    }
}
