/*
 * Keeps a list of host entries and one socket session, connects to the first entry whose socket
 * reports connected within a five-second connect call, then sends and receives raw bytes over that
 * session. Subclasses fill entries in setup, which init calls before their own property
 * initializers run. Until a session exists, send returns false and receive returns null, because
 * the null-asserted session throws and the catch turns it into that result.
 */
package com.lanranex.module.paymentpos.internal.connection

import com.lanranex.module.paymentpos.internal.transport.SocketConnection

internal abstract class BaseConnection {
    protected val entries = ArrayList<HostEntry>()
    protected var current: HostEntry? = null
        private set

    private var session: SocketConnection? = null

    init {
        setup()
    }

    abstract fun setup()

    protected suspend fun connect(reconnect: Boolean = false): Boolean {
        // A reconnect only retries the last entry that worked; otherwise every entry is tried in order
        val list = if (reconnect && current != null) listOf(current!!) else entries
        for (entry in list) {
            try {
                session = SocketConnection(entry.host, entry.port)
                session?.connect(5000)
                // Only an entry whose socket reports connected becomes current. An exception from
                // one entry is swallowed and the loop moves on to the next.
                if (session?.isConnected() == true) {
                    current = entry
                    return true
                }
            } catch (e: Exception) {
            }
        }
        return false
    }

    protected suspend fun disconnect() {
        session?.close()
    }

    protected suspend fun send(data: ByteArray): Boolean {
        return try {
            session!!.write(data)
        } catch (e: Exception) {
            false
        }
    }

    protected suspend fun receive(size: Int = 4096, timeoutMs: Int = 0): ByteArray? {
        return try {
            session!!.read(size, timeoutMs)
        } catch (e: Exception) {
            null
        }
    }
}
