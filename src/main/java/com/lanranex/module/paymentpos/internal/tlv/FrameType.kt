package com.lanranex.module.paymentpos.internal.tlv

/** Place of a frame in a message. */
internal enum class FrameType { SingleFrame, MultipartHead, MultipartBody, MultipartEnd }
