package com.lanranex.module.paymentpos.internal.model

/** Names of the extra parameters that initialize reads. */
internal enum class InitializationParameter { LANGUAGE, DEVICE_CHANGE_VALIDATION_TYPE }
