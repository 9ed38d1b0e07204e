/*
 * Base class for transports tied to one session context. Construction stores the context and gets
 * its DeviceConnection from ConnectionFactory. Subclasses add configuration, opening, card
 * reading, writing and closing on top of that connection.
 */
package com.lanranex.module.paymentpos.internal.connection

import com.lanranex.module.paymentpos.internal.model.PaymentMode
import com.lanranex.module.paymentpos.internal.transaction.SessionContext

abstract class Transport protected constructor(
    paymentMode: PaymentMode,
    sessionContext: SessionContext
) {
    val device: SessionContext
    /**
     * The private setter means only Transport can replace the connection, so subclasses work with
     * the one created in init.
     */
    protected var connection: DeviceConnection
        private set

    init {
        device = sessionContext
        connection = ConnectionFactory.create(device)
    }

    abstract fun configure(configParams: HashMap<String, String>?)

    abstract fun reconfigure(configParams: HashMap<String, String>)

    abstract fun open(params: HashMap<String, String>)

    abstract fun startCardRead()

    abstract fun close()

    abstract fun write(message: ByteArray?)

    companion object {
    }
}
