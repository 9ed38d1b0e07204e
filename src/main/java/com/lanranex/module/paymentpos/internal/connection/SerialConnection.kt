/*
 * Drives a serial device through jSerialComm for the port name in its config. connect opens and
 * configures the single shared port field, write and read move raw bytes through it, and
 * disconnect closes it and clears it.
 */
package com.lanranex.module.paymentpos.internal.connection

import com.lanranex.module.paymentpos.internal.events.Logger
import com.lanranex.module.paymentpos.internal.model.ConnectionState
import com.lanranex.module.paymentpos.internal.model.LogLevel
import com.lanranex.module.paymentpos.internal.transaction.SerialDeviceConfig
import com.fazecast.jSerialComm.SerialPort

internal class SerialConnection(private val config: SerialDeviceConfig) :
    DeviceConnection() {

    private var port: SerialPort? = null

    override suspend fun connect(): Boolean {
        Logger.log(LogLevel.Info, "Communicating with serial device")

        if (isConnected) {
            Logger.log(LogLevel.Info, "Already connected")
            return true
        }

        setState(ConnectionState.Connecting)

        try {
            port = SerialPort.getCommPort(config.portName)

            if (port != null && port!!.openPort()) {
                // Line settings are applied only after the port opens: 9600 baud, 8 data bits, 1
                // stop bit and no parity.
                port!!.setBaudRate(9600)
                port!!.setNumDataBits(8)
                port!!.setNumStopBits(1)
                port!!.setParity(SerialPort.NO_PARITY)
                setState(ConnectionState.Connected)
                return true
            }
        } catch (e: Exception) {
            // A port that throws while opening fails as one that does not open.
        }

        // Reached when the port fails to open or throws. The state returns to Disconnected and the
        // caller gets false.
        setState(ConnectionState.Disconnected)
        Logger.log(LogLevel.Error, "Unable to open a connection to ${config.id}")

        return false
    }

    override suspend fun disconnect(): Boolean {
        if (isConnected) {
            try {
                setState(ConnectionState.Disconnecting)
                port?.closePort()
            } catch (e: Exception) {
                Logger.log(LogLevel.Debug, "Connection already closed")
            }
        }

        // Runs even when the connection is not open, so disconnect always ends in Disconnected and
        // always returns true.
        port = null
        setState(ConnectionState.Disconnected)

        return true
    }

    override suspend fun write(data: ByteArray): Boolean {
        if (!isConnected) {
            throw Exception("Not connected")
        }

        logOutgoing(data)

        // Returns true only if the count written equals the array size. A partial write or an
        // error count gives false.
        return port!!.writeBytes(data, data.size) == data.size
    }

    override suspend fun read(maxBytes: Int): ByteArray? {
        return try {
            var buffer = ByteArray(maxBytes)
            // Unlike write, this does not check the connection first. With a null port, !! throws,
            // and the catch returns null, as it does for any other read failure.
            val bytesRead = port!!.readBytes(buffer, maxBytes)

            // A count of zero or less yields null. Otherwise the buffer is trimmed, so maxBytes 64
            // with 5 bytes read returns a 5-byte array.
            if (bytesRead > 0) {
                logIncoming(buffer, bytesRead)
                buffer = buffer.copyOfRange(0, bytesRead)
                buffer
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    override val isOpen: Boolean
        get() = port?.isOpen ?: false
}
