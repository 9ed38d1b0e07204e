package com.lanranex.module.paymentpos.internal.model

/** Errors reported to the listeners, mapped to the public Error with their [code] and text. */
internal enum class DeviceError(val code: Int, private val text: String) {
    CONNECTION_ERROR(1, "Unable to connect to the device"),
    TIMEOUT(2, "The device did not answer in time"),
    DEVICE_CHANGED(3, "The device is not the one bound to this configuration"),
    UPDATE_ERROR(4, "Unable to download the parameters"),
    CANCELLED(5, "Operation cancelled on the device"),
    HOST_ERROR(6, "Unable to reach the authorization host"),
    DEVICE_ERROR(7, "The device reported an error");

    fun message(): String = text
}
