package com.lanranex.module.paymentpos.internal.model

/** Names of the extra configuration values set through setExtraConfiguration. */
internal enum class ExtraConfigurationKey { CERTIFICATION_MODE }
