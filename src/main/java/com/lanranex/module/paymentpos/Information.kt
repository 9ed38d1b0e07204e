package com.lanranex.module.paymentpos

/**
 * Object of information of the library
 * @param libraryStatus Status of the library
 * @param environment Environment name
 * @param commerceName Name of the commerce
 * @param commerceAddress Address of the commerce
 * @param commerceNumber Number of the commerce
 * @param commerceCurrency Currency of the commerce
 * @param deviceType Type of the device
 * @param deviceName Name of the device
 * @param deviceSerialNumber Serial Number of the device
 * @param deviceManufacturer Manufacturer of the device
 * @param deviceManufacturerName Name of the Manufacturer of the device
 * @param deviceModel Model of the device
 * @param deviceModelName Model name of the device
 * @param deviceSoftwareName Software name of the device
 * @param deviceSoftwareVersion Software version of the device
 */
data class Information(
	var libraryStatus: LibraryStatus,
	var environment: String,
	var commerceName: String? = null,
	var commerceAddress: String? = null,
	var commerceNumber: String? = null,
	var commerceCurrency: Currency? = null,
	var deviceType: DeviceType? = null,
	var deviceName: String? = null,
	var deviceSerialNumber: String? = null,
	var deviceManufacturer: String? = null,
	var deviceManufacturerName: String? = null,
	var deviceModel: String? = null,
	var deviceModelName: String? = null,
	var deviceSoftwareName: String? = null,
	var deviceSoftwareVersion: String? = null
)
