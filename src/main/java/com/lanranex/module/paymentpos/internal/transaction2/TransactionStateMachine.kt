package com.lanranex.module.paymentpos.internal.transaction2

import com.lanranex.module.paymentpos.internal.connection.Transport
import com.lanranex.module.paymentpos.internal.model.PaymentMode
import com.lanranex.module.paymentpos.internal.transaction.SessionContext
import kotlinx.coroutines.sync.Semaphore

/** The engine that drives the terminal through the frame protocol. */
internal class TransactionStateMachine(device: SessionContext) : Transport(PaymentMode.PUP, device) {
    override fun configure(configParams: HashMap<String, String>?): Unit = TODO("engine")

    override fun reconfigure(configParams: HashMap<String, String>): Unit = TODO("engine")

    override fun open(params: HashMap<String, String>): Unit = TODO("engine")

    override fun startCardRead(): Unit = TODO("engine")

    override fun close(): Unit = TODO("engine")

    override fun write(message: ByteArray?): Unit = TODO("engine")

    companion object {
        fun getMutex(owner: TransactionStateMachine): Semaphore = TODO("engine")
    }
}
