package com.lanranex.module.paymentpos.internal.model

/** Names of the extra parameters that initialize reads. */
internal enum class ConfigKey3 { LANGUAGE, DEVICE_CHANGE_VALIDATION_TYPE }
