package com.lanranex.module.paymentpos.internal.defaults

/** Keeps the host requests of one terminal in step: the sync data of a request and its confirmation. */
internal object TerminalSync {
    suspend fun requestTrackData(withSync: Boolean): String = TODO("host")

    suspend fun syncConfirm(): Unit = TODO("host")
}
