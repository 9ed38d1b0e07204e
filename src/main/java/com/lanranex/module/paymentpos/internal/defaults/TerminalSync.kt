package com.lanranex.module.paymentpos.internal.defaults

/** Keeps the host requests of one terminal in step: the sync data of a request and its confirmation. */
internal object TerminalSync {
    /** This terminal's sync sequence, kept in memory; the host echoes it and a confirmation advances it. */
    @Volatile
    var sequence = 1
        private set

    /** The header's sync data: the sequence as six digits when [withSync], else empty. */
    suspend fun syncData(withSync: Boolean): String = if (withSync) sequence.toString().padStart(6, '0') else ""

    /** Confirms the synced exchange: the next request carries the next sequence, 1 after 999999. */
    suspend fun syncConfirm() {
        sequence = sequence % 999999 + 1
    }
}
