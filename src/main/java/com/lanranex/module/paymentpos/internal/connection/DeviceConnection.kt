/*
 * Base for device transports: subclasses open and close the link and move bytes, and they report
 * each state change through setState, which records the state and logs it. Traffic in both
 * directions is logged as hex with a direction arrow.
 */
package com.lanranex.module.paymentpos.internal.connection

import com.lanranex.module.paymentpos.internal.events.Logger
import com.lanranex.module.paymentpos.internal.model.ConnectionState
import com.lanranex.module.paymentpos.internal.model.LogLevel
import com.lanranex.module.paymentpos.internal.util.toHex
import java.io.IOException

abstract class DeviceConnection {
    private var state = ConnectionState.Disconnected

    /**
     * Both conditions must hold, so a link that closes without a state change still reports as not
     * connected.
     */
    val isConnected: Boolean
        get() = state == ConnectionState.Connected && isOpen

    protected abstract val isOpen: Boolean

    protected fun setState(state: ConnectionState) {
        this.state = state
        Logger.log(LogLevel.Info, "Device: ${this.state.name}")
    }

    abstract suspend fun connect(): Boolean
    abstract suspend fun disconnect(): Boolean
    abstract suspend fun write(data: ByteArray): Boolean

    @Throws(IOException::class)
    abstract suspend fun read(maxBytes: Int): ByteArray?

    protected fun logOutgoing(data: ByteArray) = logData(data, "=>")
    /**
     * Copies only the first length bytes, so a 256-byte buffer holding 10 read bytes is logged as
     * [10].
     */
    protected fun logIncoming(data: ByteArray, length: Int) = logData(data.copyOfRange(0, length), "<=")

    private fun logData(data: ByteArray, direction: String) {
        // A failure while formatting or logging is reported at Debug and swallowed, so logging
        // never aborts a read or write.
        try {
            Logger.log(LogLevel.Verbose, "$direction [${data.size}] ${data.toHex()}")
        } catch (e: Exception) {
            Logger.log(LogLevel.Debug, "=> Error writing data on Log")
        }
    }
}
