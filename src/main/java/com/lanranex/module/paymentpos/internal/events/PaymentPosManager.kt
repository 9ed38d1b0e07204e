/*
 * Fronts a card payment terminal library: it validates caller requests, turns them into string
 * key/value maps for a Transport engine, and tracks one library state across calls. initialize()
 * maps the device and builds a TransactionStateMachine, and the engine's callbacks then come back
 * to this class, which registers itself as the "INTERNAL" listener. Every operation runs
 * checkAvailable() first, switches the state to WORKING and opens the engine. The completion and
 * error callbacks return the state to READY, so only one operation can run at a time. The
 * companion object holds stateless helpers for logging, language, configuration and receipts.
 */
package com.lanranex.module.paymentpos.internal.events

import com.lanranex.module.paymentpos.CardReadData
import com.lanranex.module.paymentpos.Device
import com.lanranex.module.paymentpos.Events
import com.lanranex.module.paymentpos.Information
import com.lanranex.module.paymentpos.LibraryStatus
import com.lanranex.module.paymentpos.TransactionList
import com.lanranex.module.paymentpos.TransactionRequestSignatureInformation
import com.lanranex.module.paymentpos.TransactionResult
import com.lanranex.module.paymentpos.TransactionResultType
import com.lanranex.module.paymentpos.internal.model.ConfigKey
import com.lanranex.module.paymentpos.internal.model.InitializationParameter
import com.lanranex.module.paymentpos.internal.model.CurrencyCode
import com.lanranex.module.paymentpos.internal.model.LibraryState
import com.lanranex.module.paymentpos.internal.model.LogLevel
import com.lanranex.module.paymentpos.internal.model.ReceiptRequest
import com.lanranex.module.paymentpos.internal.model.RefundType
import com.lanranex.module.paymentpos.internal.model.RequestKey
import com.lanranex.module.paymentpos.internal.model.TransactionKind
import com.lanranex.module.paymentpos.internal.localization.Localizer
import com.lanranex.module.paymentpos.internal.mapper.CurrencyMapper
import com.lanranex.module.paymentpos.internal.mapper.DeviceMapper
import com.lanranex.module.paymentpos.internal.mapper.DeviceTypeMapper
import com.lanranex.module.paymentpos.internal.mapper.LibraryStatusMapper
import com.lanranex.module.paymentpos.internal.mapper.TransactionListMapper
import com.lanranex.module.paymentpos.internal.mapper.TransactionResultMapper
import com.lanranex.module.paymentpos.internal.transaction.SessionContext
import com.lanranex.module.paymentpos.internal.ticket.TextTicket
import kotlinx.coroutines.runBlocking
import com.lanranex.module.paymentpos.internal.api.ApiClient
import com.lanranex.module.paymentpos.internal.connection.Transport
import com.lanranex.module.paymentpos.internal.codec.formatDateTime
import com.lanranex.module.paymentpos.internal.defaults.CertificationMode
import com.lanranex.module.paymentpos.internal.defaults.Clock
import com.lanranex.module.paymentpos.internal.defaults.SignatureRules
import com.lanranex.module.paymentpos.internal.signature.SignatureHolder
import com.lanranex.module.paymentpos.internal.transaction.TransactionStateMachine

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime

/**
 * Implements the three event interfaces so the engine's initialization, transaction and card-read
 * callbacks drive the state field. Caller-supplied listeners are registered separately under
 * "MODULE" by each operation.
 */
internal open class PaymentPosManager : Events.CardRead, Events.Initialization, Events.Transaction {
    /**
     * The single gate for all operations: UNINITIALIZED before initialize() and after terminate()
     * or an initialization error, WORKING while the engine starts or an operation runs, READY
     * between operations.
     */
    private var state = LibraryState.UNINITIALIZED
    /**
     * Device configuration mapped from the caller's Device; it is non-null only between a
     * successful initialize() and terminate() or an initialization error.
     */
    private var device: SessionContext? = null
    /**
     * The engine built in initialize(); operations reach the terminal only through it, and it is
     * closed and cleared on terminate() or an initialization error.
     */
    private var engine: Transport? = null

    /**
     * Settings are loaded before the listeners are registered, so SettingsManager has its values
     * before any callback can arrive.
     */
    init {
        SettingsManager.load()
        EventDispatcher.registerInitializationListener("INTERNAL", this)
        EventDispatcher.registerTransactionListener("INTERNAL", this)
        EventDispatcher.registerCardReadListener("INTERNAL", this)
    }

    fun initialize(device: Device, initialization: Events.Initialization, properties: HashMap<String, String>?): Boolean {
        // The language and log level are applied before the state check, so they take effect even
        // when the call then returns false because the library is already initialized.
        properties?.get(InitializationParameter.LANGUAGE.name)?.let {
            Localizer.trySetLanguage(it)
        }
        if (CertificationMode.isCertificationMode) {
            Logger.setLevel(LogLevel.Verbose)
        }

        if (state != LibraryState.UNINITIALIZED) {
            Logger.log(LogLevel.Error, "PaymentPOS already initialized")
            return false
        }

        // The parameter `device` shadows the field, so `this.device` is needed here. A device that
        // DeviceMapper cannot map leaves the state UNINITIALIZED, and initialize() returns false.
        this.device = DeviceMapper.toDeviceConfig(device)
        if (this.device == null) {
            Logger.log(LogLevel.Error, "Incorrect device")
            return false
        }

        EventDispatcher.registerInitializationListener("MODULE", initialization)

        val environment = SettingsManager.getEnvironment()
        Logger.log(LogLevel.Info, "Initializing on $environment environment")

        // The state is WORKING while the engine starts, so checkAvailable() rejects operations
        // until onInitializationComplete() sets READY or onInitializationError() resets to
        // UNINITIALIZED.
        state = LibraryState.WORKING
        // The named argument `device` is the constructor parameter, and it receives the mapped
        // field rather than the caller's Device.
        val engine = TransactionStateMachine(device = this.device!!)
        engine.configure(properties)
        this.engine = engine

        return true
    }

    /**
     * Returns true when the library is already UNINITIALIZED or was READY and is now torn down. It
     * returns false only while an operation or initialization is in progress (WORKING or any other
     * state).
     */
    fun terminate(): Boolean {
        if (state == LibraryState.READY) {
            device = null

            engine?.close()
            engine = null

            state = LibraryState.UNINITIALIZED
        } else if (state == LibraryState.UNINITIALIZED) {
            // Already terminated
        } else {
            Logger.log(LogLevel.Error, "Unable to terminate. Performing another transaction.")
            return false
        }

        return true
    }

    /**
     * Every operation method follows the same order: validate, register the caller's listener,
     * build the request map, set WORKING, open the engine. A failed validation returns false
     * before the listener is registered or the state is touched.
     */
    fun sale(
        amount: Long,
        transaction: Events.Transaction,
        properties: HashMap<String, String>?
    ): Boolean {
        if (!validateTransaction(
                amount = amount,
                type = TransactionKind.SALE
            )
        ) return false

        EventDispatcher.registerTransactionListener("MODULE", transaction)

        // The caller's properties go in first and the fixed keys are put afterwards. A caller
        // entry for TRANSACTION_TYPE or AMOUNT is therefore overwritten; for example, AMOUNT="1"
        // in properties with amount 500 sends "500".
        val map = HashMap<String, String>().apply {
            properties?.let { putAll(it) }
            put(RequestKey.TRANSACTION_TYPE.name, TransactionKind.SALE.name)
            put(RequestKey.AMOUNT.name, amount.toString())
        }

        Logger.log(LogLevel.Info, "Sale with amount of $amount")
        // The state is set before open(), so a completion callback that arrives during open()
        // leaves READY behind rather than being overwritten. checkAvailable() has already ensured
        // that engine is non-null.
        state = LibraryState.WORKING
        engine?.open(map)

        return true
    }

    /**
     * A refund refers to an earlier operation by its four-digit operation number, its
     * authorization code and its date. validateOperation() checks these on top of the common
     * availability and amount checks.
     */
    fun refund(
        amount: Long,
        operationNumber: String,
        authorizationCode: String,
        date: LocalDate,
        transaction: Events.Transaction,
        properties: HashMap<String, String>?
    ): Boolean {
        if (!validateOperation(
                amount = amount,
                operationNumber = operationNumber,
                authorizationCode = authorizationCode,
                transactionType = TransactionKind.REFUND
            )
        ) return false

        EventDispatcher.registerTransactionListener("MODULE", transaction)

        val map = HashMap<String, String>().apply {
            properties?.let { putAll(it) }
            put(RequestKey.TRANSACTION_TYPE.name, TransactionKind.REFUND.name)
            put(RequestKey.AMOUNT.name, amount.toString())
            put(RequestKey.OPERATION_NUMBER.name, operationNumber)
            put(RequestKey.AUTHORIZATION_CODE.name, authorizationCode)
            // The date is sent as six digits: two each for day, month and year.
            put(RequestKey.TRANSACTION_DATE.name, SignatureHolder.SignatureParser.formatLocalDate(date, "ddMMyy"))
        }

        Logger.log(LogLevel.Info, "Refund with amount of $amount")
        state = LibraryState.WORKING
        engine?.open(map)

        return true
    }

    /**
     * A refund that needs no earlier operation. It uses validateTransaction() instead of
     * validateOperation() and fills in the operation reference itself.
     */
    fun creditNote(
        amount: Long,
        transaction: Events.Transaction,
        properties: HashMap<String, String>?
    ): Boolean {
        if (!validateTransaction(
                amount = amount,
                type = TransactionKind.REFUND
            )
        ) return false

        EventDispatcher.registerTransactionListener("MODULE", transaction)

        val map = HashMap<String, String>().apply {
            properties?.let { putAll(it) }
            put(RequestKey.TRANSACTION_TYPE.name, TransactionKind.REFUND.name)
            put(RequestKey.REFUND_TYPE.name, RefundType.STANDARD.name)
            put(RequestKey.AMOUNT.name, amount.toString())
            // Fixed reference values stand in for the caller-supplied ones. The date is taken from
            // Clock.now() instead of a parameter, using the same ddMMyy format as the other
            // operations.
            put(RequestKey.OPERATION_NUMBER.name, "0000")
            put(RequestKey.AUTHORIZATION_CODE.name, "AABONO")
            put(RequestKey.TRANSACTION_DATE.name, formatDateTime(Clock.now(), "ddMMyy"))
        }

        Logger.log(LogLevel.Info, "Credit note with amount of $amount")
        state = LibraryState.WORKING
        engine?.open(map)

        return true
    }

    /**
     * Like sale(), it needs only an amount, so it goes through validateTransaction() rather than
     * validateOperation().
     */
    fun preauthorization(
        amount: Long,
        transaction: Events.Transaction,
        properties: HashMap<String, String>?
    ): Boolean {
        if (!validateTransaction(
                amount = amount,
                type = TransactionKind.PREAUTHORIZATION
            )
        ) return false

        EventDispatcher.registerTransactionListener("MODULE", transaction)

        val map = HashMap<String, String>().apply {
            properties?.let { putAll(it) }
            put(RequestKey.TRANSACTION_TYPE.name, TransactionKind.PREAUTHORIZATION.name)
            put(RequestKey.AMOUNT.name, amount.toString())
        }

        Logger.log(LogLevel.Info, "Preauthorization with amount of $amount")
        state = LibraryState.WORKING
        engine?.open(map)

        return true
    }

    /**
     * Follows the refund() pattern, with the PREAUTHORIZATION_CONFIRMATION kind driving both the
     * validation and the TRANSACTION_TYPE entry.
     */
    fun preauthorizationConfirmation(
        amount: Long,
        operationNumber: String,
        authorizationCode: String,
        date: LocalDate,
        transaction: Events.Transaction,
        properties: HashMap<String, String>?
    ): Boolean {
        if (!validateOperation(
                amount = amount,
                operationNumber = operationNumber,
                authorizationCode = authorizationCode,
                transactionType = TransactionKind.PREAUTHORIZATION_CONFIRMATION
            )
        ) return false

        EventDispatcher.registerTransactionListener("MODULE", transaction)

        val map = HashMap<String, String>().apply {
            properties?.let { putAll(it) }
            put(RequestKey.TRANSACTION_TYPE.name, TransactionKind.PREAUTHORIZATION_CONFIRMATION.name)
            put(RequestKey.AMOUNT.name, amount.toString())
            put(RequestKey.OPERATION_NUMBER.name, operationNumber)
            put(RequestKey.AUTHORIZATION_CODE.name, authorizationCode)
            put(RequestKey.TRANSACTION_DATE.name, SignatureHolder.SignatureParser.formatLocalDate(date, "ddMMyy"))
        }

        Logger.log(LogLevel.Info, "Preauthorization confirm with amount of $amount")
        state = LibraryState.WORKING
        engine?.open(map)

        return true
    }

    /**
     * Same flow as the other referenced operations; only the logged message leaves out the amount.
     */
    fun preauthorizationCancellation(
        amount: Long,
        operationNumber: String,
        authorizationCode: String,
        date: LocalDate,
        transaction: Events.Transaction,
        properties: HashMap<String, String>?
    ): Boolean {
        if (!validateOperation(
                amount = amount,
                operationNumber = operationNumber,
                authorizationCode = authorizationCode,
                transactionType = TransactionKind.PREAUTHORIZATION_CANCELLATION
            )
        ) return false

        EventDispatcher.registerTransactionListener("MODULE", transaction)

        val map = HashMap<String, String>().apply {
            properties?.let { putAll(it) }
            put(RequestKey.TRANSACTION_TYPE.name, TransactionKind.PREAUTHORIZATION_CANCELLATION.name)
            put(RequestKey.AMOUNT.name, amount.toString())
            put(RequestKey.OPERATION_NUMBER.name, operationNumber)
            put(RequestKey.AUTHORIZATION_CODE.name, authorizationCode)
            put(RequestKey.TRANSACTION_DATE.name, SignatureHolder.SignatureParser.formatLocalDate(date, "ddMMyy"))
        }

        Logger.log(LogLevel.Info, "Preauthorization cancellation")
        state = LibraryState.WORKING
        engine?.open(map)

        return true
    }

    /**
     * The transaction kind passed to validateOperation() is also the TRANSACTION_TYPE value in the
     * map, so both must change together.
     */
    fun preauthorizationSubstitution(
        amount: Long,
        operationNumber: String,
        authorizationCode: String,
        date: LocalDate,
        transaction: Events.Transaction,
        properties: HashMap<String, String>?
    ): Boolean {
        if (!validateOperation(
                amount = amount,
                operationNumber = operationNumber,
                authorizationCode = authorizationCode,
                transactionType = TransactionKind.PREAUTHORIZATION_SUBSTITUTION
            )
        ) return false

        EventDispatcher.registerTransactionListener("MODULE", transaction)

        val map = HashMap<String, String>().apply {
            properties?.let { putAll(it) }
            put(RequestKey.TRANSACTION_TYPE.name, TransactionKind.PREAUTHORIZATION_SUBSTITUTION.name)
            put(RequestKey.AMOUNT.name, amount.toString())
            put(RequestKey.OPERATION_NUMBER.name, operationNumber)
            put(RequestKey.AUTHORIZATION_CODE.name, authorizationCode)
            put(RequestKey.TRANSACTION_DATE.name, SignatureHolder.SignatureParser.formatLocalDate(date, "ddMMyy"))
        }

        Logger.log(LogLevel.Info, "Preauthorization substitution with amount of $amount")
        state = LibraryState.WORKING
        engine?.open(map)

        return true
    }

    fun reversal(
        amount: Long,
        operationNumber: String,
        authorizationCode: String,
        date: LocalDate,
        transaction: Events.Transaction,
        properties: HashMap<String, String>?
    ): Boolean {
        if (!validateOperation(
                amount = amount,
                operationNumber = operationNumber,
                authorizationCode = authorizationCode,
                transactionType = TransactionKind.REVERSAL
            )
        ) return false

        EventDispatcher.registerTransactionListener("MODULE", transaction)

        val map = HashMap<String, String>().apply {
            properties?.let { putAll(it) }
            put(RequestKey.TRANSACTION_TYPE.name, TransactionKind.REVERSAL.name)
            put(RequestKey.AMOUNT.name, amount.toString())
            put(RequestKey.OPERATION_NUMBER.name, operationNumber)
            put(RequestKey.AUTHORIZATION_CODE.name, authorizationCode)
            put(RequestKey.TRANSACTION_DATE.name, SignatureHolder.SignatureParser.formatLocalDate(date, "ddMMyy"))
        }

        // The date logged here is the formatted six-digit string read back from the map, not the
        // LocalDate argument.
        Logger.log(LogLevel.Info, "Reversal of $operationNumber/$authorizationCode/${map[RequestKey.TRANSACTION_DATE.name]} with amount of $amount")
        state = LibraryState.WORKING
        engine?.open(map)

        return true
    }

    /**
     * Needs no amount or operation reference, so it checks only availability before handing
     * control to the engine's card-read flow.
     */
    fun readCard(read: Events.CardRead): Boolean {
        if (!checkAvailable()) return false

        EventDispatcher.registerCardReadListener("MODULE", read)

        Logger.log(LogLevel.Info, "Card read")
        state = LibraryState.WORKING
        engine?.startCardRead()

        return true
    }

    /**
     * Returns true only when the state is READY, an engine exists and the mapped device reports
     * isEnabled. The checks run in a fixed order: no engine or UNINITIALIZED first, then WORKING,
     * then any other non-READY state, then the device flag. Each failure logs its own message.
     */
    private fun checkAvailable(): Boolean {
        val engine = engine
        if (state != LibraryState.UNINITIALIZED && engine != null) {
            if (state == LibraryState.WORKING) {
                Logger.log(LogLevel.Error, "Library unavailable, performing another transaction.")
                return false
            } else if (state != LibraryState.READY) {
                Logger.log(LogLevel.Error, "Device is not available yet.")
                return false
            } else {
                // A null device counts as not operative, because the comparison is made against
                // true.
                if (device?.isEnabled != true) {
                    Logger.log(LogLevel.Error, "Device is not operative.")
                    return false
                }
            }
        } else {
            Logger.log(LogLevel.Error, "Library not ready, please initialize it.")
            return false
        }

        return true
    }

    /**
     * A null amount skips the amount check. Zero or a negative amount fails; for example, amount 0
     * logs "Incorrect amount." and returns false.
     */
    private fun validateTransaction(
        amount: Long?,
        type: TransactionKind
    ): Boolean {
        if (!checkAvailable()) return false

        if (amount != null && amount <= 0) {
            Logger.log(LogLevel.Error, "Incorrect amount.")
            return false
        }

        // For REFUND, including creditNote(), the call is rejected without logging when
        // SignatureRules.isSpecialPrefix accepts the configured EMV terminal type.
        if (type == TransactionKind.REFUND) {
            val terminalType = SettingsManager.getValue(ConfigKey.EMV_TERMINAL_TYPE)
            if (SignatureRules.isSpecialPrefix(terminalType)) return false
        }

        return true
    }

    private fun validateOperation(
        amount: Long?,
        operationNumber: String,
        authorizationCode: String,
        transactionType: TransactionKind
    ): Boolean {
        if (!validateTransaction(
                amount = amount,
                type = transactionType
            )
        ) return false

        // The operation number must be exactly four digits: "0123" passes, while "123" and "01234"
        // fail.
        if (!"^[0-9]{4}$".toRegex().matches(operationNumber)) {
            Logger.log(LogLevel.Error, "Incorrect operation number.")
            return false
        }

        // The authorization code must be 2 to 6 ASCII letters or digits: "A1B2" passes, while "A"
        // and "AB-12" fail.
        if (!"^[0-9A-Za-z]{2,6}$".toRegex().matches(authorizationCode)) {
            Logger.log(LogLevel.Error, "Incorrect authorization code.")
            return false
        }

        return true
    }

    /**
     * The environment can be changed only before initialize(). Calling it after initialization, or
     * an exception thrown by SettingsManager, is logged and returns false.
     */
    fun setEnvironment(environment: String): Boolean {
        try {
            Logger.log(LogLevel.Info, "Setting environment to $environment")

            if (state != LibraryState.UNINITIALIZED) {
                Logger.log(LogLevel.Error, "Can't set environment when PaymentPOS is already initialized")
            } else {
                return SettingsManager.setEnvironment(environment)
            }
        } catch (e: Exception) {
            Logger.log(LogLevel.Error, "Can't set specified environment")
        }
        return false
    }

    /**
     * Reached through the "INTERNAL" registration once the engine has started, and it is what
     * first makes the library READY.
     */
    override fun onInitializationComplete() {
        Logger.log(LogLevel.Info, "Initialization complete")
        state = LibraryState.READY
    }

    override fun onInitializationError(error: com.lanranex.module.paymentpos.Error) {
        Logger.log(LogLevel.Info, "Initialization error (${error.code})")
        // Going back to UNINITIALIZED lets initialize() run again after a failed start; the engine
        // of a failed start is closed and its device is not shown.
        engine?.close()
        engine = null
        device = null
        state = LibraryState.UNINITIALIZED
    }

    override fun onTransactionRequestSignature(transactionRequestSignatureInformation: TransactionRequestSignatureInformation) {}

    /**
     * Accepted and denied results are only logged differently; both end in READY, so the next
     * operation can start.
     */
    override fun onTransactionComplete(result: TransactionResult) {
        when (result.result) {
            TransactionResultType.DENIED -> {
                Logger.log(LogLevel.Info, "Transaction complete (DENIED - ${result.deniedCode})")
            }
            TransactionResultType.ACCEPTED -> {
                Logger.log(LogLevel.Info, "Transaction complete (ACCEPTED)")
            }
        }
        
        state = LibraryState.READY
    }

    /**
     * A failed transaction also returns to READY, not UNINITIALIZED, so the engine and device stay
     * in place for the next call.
     */
    override fun onTransactionError(error: com.lanranex.module.paymentpos.Error) {
        Logger.log(LogLevel.Info, "Transaction error (${error.code})")
        state = LibraryState.READY
    }

    override fun onTransactionDisplayMessage(message: String) {}

    override fun onTransactionDisplayDCCMessage(message: String) {}

    override fun onCardReadDisplayMessage(message: String) {}

    /**
     * Card-read callbacks release the WORKING state in the same way as transaction callbacks.
     */
    override fun onCardReadComplete(data: CardReadData) {
        Logger.log(LogLevel.Info, "Card read complete")
        state = LibraryState.READY
    }

    override fun onCardReadError(error: com.lanranex.module.paymentpos.Error) {
        Logger.log(LogLevel.Info, "Card read error (${error.code})")
        state = LibraryState.READY
    }

    /**
     * The commerce fields come from settings and are always filled. The device fields are set only
     * while a mapped device exists, that is, after a successful initialize().
     */
    fun getInformation(): Information {
        val information = Information(
            libraryStatus = LibraryStatusMapper.toLibraryStatus(state),
            environment = SettingsManager.getEnvironment()
        ).apply {
            commerceName = SettingsManager.getValue(ConfigKey.COMMERCE_NAME)
            commerceAddress = SettingsManager.getValue(ConfigKey.COMMERCE_ADDRESS)
            commerceNumber = SettingsManager.getValue(ConfigKey.COMMERCE_NUMBER)
            // With no stored currency, the default "978" is parsed with toInt() and passed through
            // CurrencyCode and CurrencyMapper.
            CurrencyMapper.toCurrency(
                CurrencyCode.fromNumber(
                    SettingsManager.getValue(ConfigKey.COMMERCE_CURRENCY, "978").toInt()
                )
            ).also {
                commerceCurrency = it
            }
        }

        device?.let {
            information.apply {
                deviceType = DeviceTypeMapper.toDeviceType(it.type)
                deviceName = it.id
                deviceSerialNumber = it.serialNumber
                deviceManufacturer = it.manufacturerCode
                deviceManufacturerName = it.manufacturerName
                deviceModel = it.modelCode
                deviceModelName = it.modelName
                deviceSoftwareName = it.softwareName
                deviceSoftwareVersion = it.softwareVersion
            }
        }

        return information
    }

    fun getLibraryStatus(): LibraryStatus {
        return LibraryStatusMapper.toLibraryStatus(state)
    }

    /**
     * Raw bytes are forwarded only while an operation runs; in any other state they are dropped
     * without logging.
     */
    fun sendData(data: ByteArray?) {
        if (state == LibraryState.WORKING) {
            engine?.write(data)
        }
    }

    /**
     * runBlocking can throw InterruptedException if the calling thread is interrupted while
     * waiting.
     */
    @Throws(InterruptedException::class)
    fun getTransactionList(dateTime: LocalDateTime?, flag: Boolean): TransactionList? {
        // Returns null when the library is not available. checkAvailable() passes only when
        // device?.isEnabled is true, so device is non-null below.
        if (!checkAvailable()) return null

        // Blocks the caller until the device returns its transaction list
        return runBlocking {
            // The state stays READY during the fetch, and a null response from ApiClient gives a
            // null list.
            ApiClient.fetchTransactionList(device!!, dateTime, flag)?.let {
                TransactionListMapper.toTransactionList(it)
            }
        }
    }

    /**
     * These helpers do not read or change the instance state, so they can be called before
     * initialize() or after terminate().
     */
    companion object {
        @JvmStatic
        fun setLogProperty(key: String, value: String) {
            // Stored through ValueStore, not through the settings that SettingsManager saves.
            ValueStore.put(key, value)
        }

        @JvmStatic
        fun setLanguage(language: String) {
            // Settings are saved after the language change; trySetLanguage may leave the language
            // as it was.
            Localizer.trySetLanguage(language)
            SettingsManager.save()
        }

        /**
         * Restores only the environment through SettingsManager.restoreEnvironment().
         */
        @JvmStatic
        fun resetConfiguration() {
            SettingsManager.restoreEnvironment()
            Logger.log(LogLevel.Info, "Configuration reseted to default")
        }

        @JvmStatic
        fun getCommerceReceipt(
            result: TransactionResult,
            additionalData: HashMap<String, String>?
        ): String {
            // Both receipt helpers convert the result with TransactionResultMapper and differ only
            // in the ReceiptRequest kind. The `as String` cast throws ClassCastException if
            // buildTicket returns another type.
            val transactionData = TransactionResultMapper.toData(result)
            val ticket = TextTicket(transactionData, additionalData)
            return ticket.buildTicket(ReceiptRequest.COMMERCE) as String
        }

        @JvmStatic
        fun getCardholderReceipt(
            result: TransactionResult,
            additionalData: HashMap<String, String>?
        ): String {
            // Same path as getCommerceReceipt() with ReceiptRequest.CARDHOLDER; additionalData is
            // passed to TextTicket as given, including null.
            val transactionData = TransactionResultMapper.toData(result)
            val ticket = TextTicket(transactionData, additionalData)
            return ticket.buildTicket(ReceiptRequest.CARDHOLDER) as String
        }

        @JvmStatic
        fun getVersion(): String {
            return LibraryVersion.version
        }

        @JvmStatic
        fun registerLogListener(log: Events.Log) {
            EventDispatcher.registerLogListener("MODULE", log)
        }

        @JvmStatic
        fun unregisterLogListener() {
            EventDispatcher.unregisterLogListener("MODULE")
        }
    }
}
