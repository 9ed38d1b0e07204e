package com.lanranex.module.paymentpos.internal.model

/** Whether initialize accepts a terminal other than the one the settings are bound to. */
enum class ChangeValidation { ALLOW_DEVICE_CHANGE, NOT_ALLOW_DEVICE_CHANGE }
