package com.lanranex.module.paymentpos.internal.defaults

import com.lanranex.module.paymentpos.internal.events.ValueStore
import com.lanranex.module.paymentpos.internal.model.ExtraConfigurationKey

/** Certification mode helper. */
object CertificationMode {
    /** True when the CERTIFICATION_MODE setting is "1" or "true". Defaults to "false". */
    @JvmStatic
    val isCertificationMode: Boolean
        get() {
            // Any other stored value, including "TRUE" or "yes", reads as false because the
            // comparison is exact and case-sensitive.
            val v = ValueStore.getOrDefault(ExtraConfigurationKey.CERTIFICATION_MODE.name, "false")
            return v == "1" || v == "true"
        }
}
