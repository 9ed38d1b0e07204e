package com.lanranex.module.paymentpos.internal.tlv

/** Image format of a signature, two characters. */
enum class ImageFormat(val code: String) {
    PROPRIETARY("00"),
    BMP("01"),
    JPG("02"),
    TIF("03"),
    GIF("04"),
    PNG("06");

    companion object {
        fun fromCode(code: String): ImageFormat? = entries.firstOrNull { it.code == code }
    }
}
