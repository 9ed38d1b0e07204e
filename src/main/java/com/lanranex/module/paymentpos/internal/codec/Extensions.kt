@file:JvmName("CodecExtensions")

package com.lanranex.module.paymentpos.internal.codec

import kotlinx.datetime.LocalDateTime

/** Extension and plain forms of the PosMessage helpers, as the message classes call them. */
fun LocalDateTime.formatDateTime(format: String): String = PosMessage.formatDateTime(this, format)

@JvmName("formatDateTimeOf")
fun formatDateTime(dateTime: LocalDateTime, format: String): String = PosMessage.formatDateTime(dateTime, format)

fun hexToBytes(hex: String): ByteArray = PosMessage.hexToBytes(hex)

fun String.hexToText(): String = PosMessage.hexToText(this)

fun ByteArray.readShort(): Short = PosMessage.readShort(this)

fun indexOf(data: ByteArray, pattern: Byte, startIndex: Int): Int = PosMessage.indexOf(data, pattern, startIndex)
