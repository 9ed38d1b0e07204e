/*
 * Models a payment device reached over TCP/IP; when no name is given, the secondary constructor
 * names it "ipAddress:port".
 */
package com.lanranex.module.paymentpos

class DeviceTcpip(
    name: String,
    val ipAddress: String,
    val port: Int,
) : Device(name, DeviceType.TCPIP) {
    constructor(ipAddress: String, port: Int) : this(generateDeviceName(ipAddress, port), ipAddress, port)

    private companion object {
        // The host and port are joined without validation, so an empty address yields ":port".
        private fun generateDeviceName(ipAddress: String, port: Int): String {
            return "$ipAddress:$port"
        }
    }
}
