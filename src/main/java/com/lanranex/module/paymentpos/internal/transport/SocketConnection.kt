/*
 * Wraps one TCP socket to host and port: connect opens it and caches its streams, write and read
 * use them, and close releases them and clears the fields so connect can run again. connect and
 * write report failures as false, and read reports them as null.
 */
package com.lanranex.module.paymentpos.internal.transport

import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

internal class SocketConnection(private val host: String, private val port: Int) {
    private var socket: Socket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    // The connect timeout is fixed at 5000 ms; the argument is not used.
    suspend fun connect(timeoutSeconds: Int): Boolean = runCatching {
        socket = Socket()
        socket?.connect(InetSocketAddress(host, port), 5000)
        input = socket?.getInputStream()
        output = socket?.getOutputStream()
    }.isSuccess

    suspend fun close() {
        runCatching {
            output?.close()
            input?.close()
            socket?.close()
        }
        output = null
        input = null
        socket = null
    }

    suspend fun write(data: ByteArray): Boolean = runCatching {
        output!!.write(data)
    }.isSuccess

    suspend fun read(length: Int, timeoutMs: Int): ByteArray? {
        socket?.soTimeout = timeoutMs
        val stream = input ?: return null
        return runCatching {
            val buffer = ByteArray(length)
            // One read call returns up to length bytes; a timeout, or -1 at end of stream making
            // copyOfRange throw, yields null.
            val bytesRead = stream.read(buffer)
            buffer.copyOfRange(0, bytesRead)
        }.getOrNull()
    }

    /**
     * Also true when there is no stream, since the null result compares unequal to false.
     */
    fun hasPendingData(): Boolean = input?.available()?.let { it != 0 } != false

    fun isConnected(): Boolean = socket?.isConnected == true
}
