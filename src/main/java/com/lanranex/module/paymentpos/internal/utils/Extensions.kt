@file:JvmName("UtilsExtensions")

package com.lanranex.module.paymentpos.internal.utils

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import kotlinx.datetime.LocalDateTime

/** The date formatted as the web API expects it. */
fun LocalDateTime.formatAppDateTime(format: String): String = PosMessage.formatDateTime(this, format)
