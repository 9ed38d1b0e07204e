package com.lanranex.module.paymentpos

/**
 * Listener interfaces through which the library reports results. Every callback runs on a
 * coroutine of the library, never on the caller's thread.
 */
interface Events {
    /** Outcome of [PaymentPOS.initialize]. */
    interface Initialization {
        fun onInitializationComplete()
        fun onInitializationError(error: Error)
    }

    /** Progress and outcome of a transaction. */
    interface Transaction {
        fun onTransactionRequestSignature(transactionRequestSignatureInformation: TransactionRequestSignatureInformation)
        fun onTransactionComplete(result: TransactionResult)
        fun onTransactionError(error: Error)
        fun onTransactionDisplayMessage(message: String)
        fun onTransactionDisplayDCCMessage(message: String)
    }

    /** Progress and outcome of [PaymentPOS.cardRead]. */
    interface CardRead {
        fun onCardReadDisplayMessage(message: String)
        fun onCardReadComplete(data: CardReadData)
        fun onCardReadError(error: Error)
    }

    /** Log lines of the library. */
    interface Log {
        fun onNewMessageLogged(level: LogLevel, message: String)
    }
}
