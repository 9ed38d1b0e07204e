@file:JvmName("UtilExtensions")

package com.lanranex.module.paymentpos.internal.util

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import kotlinx.datetime.LocalDateTime

/** Extension and plain forms of the PosMessage helpers, as the message classes call them. */
fun Int.padLeft(length: Int): String = PosMessage.padLeft(this, length)

@JvmName("toHexOf")
fun toHex(bytes: ByteArray): String = PosMessage.toHex(bytes)

fun ByteArray.toHex(): String = PosMessage.toHex(this)

fun String.hexToBytes(): ByteArray = PosMessage.hexToBytes(this)

fun ByteArray.toShort(): Short = PosMessage.readShort(this)

fun ByteArray.indexOf(pattern: Byte, startIndex: Int): Int = PosMessage.indexOf(this, pattern, startIndex)

fun String.parseDateTime(format: String): LocalDateTime = PosMessage.parseDateTime(this, format)

/** The date formatted as the web API expects it. */
fun LocalDateTime.formatAppDateTime(format: String): String = PosMessage.formatDateTime(this, format)
