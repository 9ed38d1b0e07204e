/*
 * Drives a TCP/IP device link through connection states. connect opens a socket to the configured
 * address and port. write and read pass bytes through that socket while connected, and disconnect
 * closes it. State changes go through setState from DeviceConnection, and isOpen reports the
 * socket's own connected flag.
 */
package com.lanranex.module.paymentpos.internal.connection

import com.lanranex.module.paymentpos.internal.model.ConnectionState
import com.lanranex.module.paymentpos.internal.model.LogLevel
import com.lanranex.module.paymentpos.internal.events.Logger
import com.lanranex.module.paymentpos.internal.transaction.TcpipDeviceConfig
import com.lanranex.module.paymentpos.internal.transport.SocketConnection

class TcpConnection(private val config: TcpipDeviceConfig) : DeviceConnection() {
    private var socket: SocketConnection? = null
    private val keepAlive: Boolean = true

    override suspend fun connect(): Boolean {
        Logger.log(LogLevel.Info, "Communicating through TCPIP connection")
        // Returning early keeps the existing socket instead of building a new one.
        if (isConnected) {
            Logger.log(LogLevel.Info, "Already connected")
            return true
        }
        setState(ConnectionState.Connecting)

        // Each connect attempt that gets past the check above creates a fresh socket and stores it
        // in the field.
        socket = SocketConnection(config.address, config.portNumber)
        val opened = socket!!.connect( 5000)

        return if (opened) {
            setState(ConnectionState.Connected)
            true
        } else {
            // On failure the state goes back to Disconnected, so a later connect call starts again
            // from the beginning.
            setState(ConnectionState.Disconnected)
            Logger.log(LogLevel.Error, "Unable to open a connection to " + config.id)
            false
        }
    }

    override suspend fun disconnect(): Boolean {
        if (isConnected) {
            setState(ConnectionState.Disconnecting)
            socket!!.close()
        }
        // The state is set to Disconnected even when no link was open, so a repeated disconnect
        // ends in the same state and returns true.
        setState(ConnectionState.Disconnected)
        return true
    }

    override suspend fun write(data: ByteArray): Boolean {
        // Writing while not connected throws a plain Exception instead of returning false, so
        // callers must check the state first or catch the exception.
        if (!isConnected) throw Exception("Not connected")
        logOutgoing(data)
        return socket!!.write(data)
    }

    override suspend fun read(maxBytes: Int): ByteArray? {
        if (!isConnected) throw Exception("Not connected")
        // When the socket reports no pending data, read returns null at once, so callers have to
        // poll.
        if (socket!!.hasPendingData()) {
            val data = socket!!.read(maxBytes, 0)
            if (data != null) {
                logIncoming(data, data.size)
            }
            return data
        }
        return null
    }

    /**
     * This is false until connect has created a socket.
     */
    override val isOpen: Boolean
        get() = socket?.isConnected() ?: false
}
