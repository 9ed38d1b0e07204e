package com.lanranex.module.paymentpos.internal.events

import com.lanranex.module.paymentpos.Events
import com.lanranex.module.paymentpos.internal.model.DeviceError
import com.lanranex.module.paymentpos.internal.model.LogLevel
import com.lanranex.module.paymentpos.internal.mapper.CardReadMapper
import com.lanranex.module.paymentpos.internal.mapper.ErrorMapper
import com.lanranex.module.paymentpos.internal.mapper.LogLevelMapper
import com.lanranex.module.paymentpos.internal.mapper.SignatureInformationMapper
import com.lanranex.module.paymentpos.internal.mapper.TransactionResultMapper
import com.lanranex.module.paymentpos.internal.transaction.AccountInfo
import com.lanranex.module.paymentpos.internal.transaction.PrintRequest
import com.lanranex.module.paymentpos.internal.transaction.Transaction
import kotlinx.coroutines.launch

/**
 * Dispatches events to all registered listeners for the corresponding event type.
 * Each listener is identified by a unique key to allow registration and unregistration.
 */
internal object EventDispatcher {
    // region Variables - Properties
    /** Map of initialization listeners. */
    private val initializationListeners = HashMap<String, Events.Initialization>()

    /** Map of transaction listeners. */
    private val transactionListeners = HashMap<String, Events.Transaction>()

    /** Map of log listeners. */
    private val logListeners = HashMap<String, Events.Log>()

    /** Map of card read listeners. */
    private val cardReadListeners = HashMap<String, Events.CardRead>()
    // endregion

    // region Functions
    // region Functions - Initialization - Public
    /**
     * Registers an initialization listener associated with the key.
     * If a listener with the same key already exists, it will be replaced.
     */
    fun registerInitializationListener(key: String, listener: Events.Initialization) {
        // A second registration with the same key replaces the first listener instead of adding
        // another, so each key receives each event at most once.
        initializationListeners[key] = listener
    }

    /** Notifies all initialization listeners that initialization was completed successfully. */
    fun notifyInitializationComplete() {
        // HashMap iteration order is unspecified, so listeners are notified in no fixed order;
        // with no listeners registered, nothing is launched.
        for (item in initializationListeners.entries) {
            try {
                // Each listener gets its own coroutine, so the loop only starts deliveries and
                // returns without waiting for any listener to run.
                EventScope.get().launch {
                    item.value.onInitializationComplete()
                }
            } catch (ex: Exception) {
                // This catch covers only failures of EventScope.get() or launch itself. An
                // exception thrown by the listener happens later, inside the coroutine, and is not
                // caught here.
                Logger.log(LogLevel.Error, "Unable to send event onInitializationComplete to ${item.key}")
            }
        }
    }

    /** Notifies all initialization listeners that an error occurred during initialization. */
    fun notifyInitializationError(error: DeviceError) {
        for (active: MutableMap.MutableEntry<String, Events.Initialization> in initializationListeners.entries) {
            try {
                EventScope.get().launch {
                    // The error is mapped inside each coroutine, so ErrorMapper.toError runs once
                    // per listener when that coroutine executes.
                    active.value.onInitializationError(ErrorMapper.toError(error))
                }
            } catch (ex: Exception) {
                Logger.log(LogLevel.Error, "Unable to send event onInitializationError to ${active.key}")
            }
        }
    }
    // endregion

    // region Functions - Transaction - Public
    /**
     * Registers a transaction listener associated with the key.
     * If a listener with the same key already exists, it will be replaced.
     */
    fun registerTransactionListener(key: String, listener: Events.Transaction) {
        transactionListeners[key] = listener
    }

    /**
     * Notifies all transaction listeners that a signature is being requested.
     *
     * @param printRequest Print request containing print-related information.
     */
    fun notifyTransactionSignatureRequested(printRequest: PrintRequest) {
        for (active in transactionListeners.entries) {
            try {
                // The printRequest is read and mapped when the coroutine runs, not when this
                // method is called, and is mapped again for each listener.
                EventScope.get().launch {
                    active.value.onTransactionRequestSignature(
                        SignatureInformationMapper.toSignatureInformation(
                            printRequest
                        )
                    )
                }
            } catch (ex: Exception) {
                Logger.log(LogLevel.Error, "Unable to send event onTransactionRequestSignature to ${active.key}")
            }
        }
    }

    /**
     * Notifies all transaction listeners that a transaction has been completed.
     *
     * @param transaction Completed transaction result.
     */
    fun notifyTransactionComplete(transaction: Transaction) {
        for (item in transactionListeners.entries) {
            try {
                // The transaction is mapped when the coroutine runs, so a listener sees the
                // transaction's state at that moment rather than at the time of this call.
                EventScope.get().launch {
                    item.value.onTransactionComplete(
                        TransactionResultMapper.toResult(
                            transaction
                        )
                    )
                }
            } catch (ex: Exception) {
                Logger.log(LogLevel.Error, "Unable to send event onTransactionComplete to ${item.key}")
            }
        }
    }

    /** Notifies all transaction listeners that a transaction has failed. */
    fun notifyTransactionError(error: DeviceError) {
        for (active: MutableMap.MutableEntry<String, Events.Transaction> in transactionListeners.entries) {
            try {
                EventScope.get().launch {
                    active.value.onTransactionError(ErrorMapper.toError(error))
                }
            } catch (ex: Exception) {
                Logger.log(LogLevel.Error, "Unable to send event onTransactionError to ${active.key}")
            }
        }
    }

    /**
     * Notifies all transaction listeners with transaction-related display text.
     *
     * @param text Transaction status message to be displayed by the application.
     */
    fun notifyTransactionDisplayMessage(text: String) {
        for (active in transactionListeners.entries) {
            try {
                EventScope.get().launch {
                    active.value.onTransactionDisplayMessage(text)
                }
            } catch (ex: Exception) {
                Logger.log(LogLevel.Error, "Unable to send event onTransactionDisplayMessage to ${active.key}")
            }
        }
    }

    /**
     * Notifies all transaction listeners with DCC-related display text.
     *
     * @param text DCC status message to be displayed by the application.
     */
    fun notifyTransactionDisplayDccMessage(text: String) {
        for (active in transactionListeners.entries) {
            try {
                EventScope.get().launch {
                    active.value.onTransactionDisplayDCCMessage(text)
                }
            } catch (ex: Exception) {
                Logger.log(LogLevel.Error, "Unable to send event onTransactionDisplayDCCMessage to ${active.key}")
            }
        }
    }
    // endregion

    // region Functions - Log - Public
    /**
     * Registers a log listener associated with the key.
     * If a listener with the same key already exists, it will be replaced.
     */
    fun registerLogListener(key: String, listener: Events.Log) {
        logListeners[key] = listener
    }

    /**
     * Unregisters a log listener associated with the key.
     * If no listener exists with the specified key, the operation has no effect.
     */
    fun unregisterLogListener(key: String) {
        // Removing the key stops future notifications only. A coroutine already launched for this
        // listener still runs.
        logListeners.remove(key)
    }

    /**
     * Notifies all log listeners with log messages.
     *
     * @param severity Severity level for the log entry.
     * @param message Log message to be handled by listeners.
     */
    fun notifyNewMessageLogged(severity: LogLevel, message: String) {
        // Unlike the other notify methods, this loop has no try/catch, so a failure of
        // EventScope.get() or launch propagates to the caller and the remaining log listeners are
        // skipped.
        for (active: MutableMap.MutableEntry<String, Events.Log> in logListeners.entries) {
            EventScope.get().launch {
                // The severity is converted to the public log level type inside the coroutine,
                // separately for each listener.
                active.value.onNewMessageLogged(LogLevelMapper.toLogLevel(severity), message)
            }
        }
    }
    // endregion

    // region Functions - CardRead - Public
    /**
     * Registers a card read listener associated with the key.
     * If a listener with the same key already exists, it will be replaced.
     */
    fun registerCardReadListener(key: String, listener: Events.CardRead) {
        cardReadListeners[key] = listener
    }

    /**
     * Notifies all card read listeners that a card read was completed successfully.
     *
     * @param accountInfo Card read data returned by the device.
     */
    fun notifyCardReadComplete(accountInfo: AccountInfo) {
        for (item in cardReadListeners.entries) {
            try {
                EventScope.get().launch {
                    item.value.onCardReadComplete(CardReadMapper.toCardReadData(accountInfo))
                }
            } catch (ex: Exception) {
                Logger.log(LogLevel.Error, "Unable to send event onCardReadComplete to ${item.key}")
            }
        }
    }

    /** Notifies all card read listeners that an error occurred. */
    fun notifyCardReadError(error: DeviceError) {
        for (active in cardReadListeners.entries) {
            try {
                EventScope.get().launch {
                    active.value.onCardReadError(ErrorMapper.toError(error))
                }
            } catch (ex: Exception) {
                Logger.log(LogLevel.Error, "Unable to send event onCardReadError to ${active.key}")
            }
        }
    }

    /**
     * Notifies all card read listeners with card read display text.
     *
     * @param text Current card read status message for user display.
     */
    fun notifyCardReadDisplayMessage(text: String) {
        for (item in cardReadListeners.entries) {
            try {
                EventScope.get().launch {
                    item.value.onCardReadDisplayMessage(text)
                }
            } catch (ex: Exception) {
                Logger.log(LogLevel.Error, "Unable to send event onCardReadDisplayMessage to ${item.key}")
            }
        }
    }
    // endregion
}
// endregion
