/*
 * Runs the terminal session as a chain of coroutines in one scope. configure, open and
 * startCardRead each hand their work to run, which serialises it on a one-permit semaphore and
 * turns failures into DeviceError callbacks. initialize connects, starts readFrames, and then
 * sends the handshake. readFrames feeds raw bytes to FrameDecoder, joins the frames of each
 * message, and queues the parsed Message on an unbounded channel that receive takes from under a
 * timer. When the timer fires, onTimeout cancels the current job, and run reports that
 * cancellation as TIMEOUT. The version and status that initialize stores are used by every later
 * card read and transaction. write completes the signature that transaction waits for.
 */
package com.lanranex.module.paymentpos.internal.transaction

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.connection.DeviceChangePolicy
import com.lanranex.module.paymentpos.internal.connection.Transport
import com.lanranex.module.paymentpos.internal.defaults.Clock
import com.lanranex.module.paymentpos.internal.defaults.DeviceSerialCheck
import com.lanranex.module.paymentpos.internal.defaults.SignatureRules
import com.lanranex.module.paymentpos.internal.emv.ContactlessPolicy
import com.lanranex.module.paymentpos.internal.emv.PaymentMapper
import com.lanranex.module.paymentpos.internal.emv.TransactionMessageBuilder
import com.lanranex.module.paymentpos.internal.emvtables.ParameterMessageBuilder
import com.lanranex.module.paymentpos.internal.events.EventDispatcher
import com.lanranex.module.paymentpos.internal.events.LibraryVersion
import com.lanranex.module.paymentpos.internal.events.Logger
import com.lanranex.module.paymentpos.internal.events.SettingsManager
import com.lanranex.module.paymentpos.internal.events.TerminalRegistry
import com.lanranex.module.paymentpos.internal.events.TimeoutManager
import com.lanranex.module.paymentpos.internal.hostupdate.HostConnector
import com.lanranex.module.paymentpos.internal.message.Transaction
import com.lanranex.module.paymentpos.internal.messages.AuthEvent
import com.lanranex.module.paymentpos.internal.messages.AuthorizationMessage
import com.lanranex.module.paymentpos.internal.messages.CurrencyEvent
import com.lanranex.module.paymentpos.internal.messages.DataMessage
import com.lanranex.module.paymentpos.internal.messages.ErrorEvent
import com.lanranex.module.paymentpos.internal.messages.FinancialRequest
import com.lanranex.module.paymentpos.internal.messages.Message
import com.lanranex.module.paymentpos.internal.messages.Message0100
import com.lanranex.module.paymentpos.internal.messages.ReadEvent
import com.lanranex.module.paymentpos.internal.messages.ResponseMessage
import com.lanranex.module.paymentpos.internal.messages.WaitEvent
import com.lanranex.module.paymentpos.internal.messages.BinaryDataMessage
import com.lanranex.module.paymentpos.internal.messages.ConfigMessage
import com.lanranex.module.paymentpos.internal.messages.DateTimeMessage
import com.lanranex.module.paymentpos.internal.messages.OutgoingMessage
import com.lanranex.module.paymentpos.internal.messages.ProtocolMessage
import com.lanranex.module.paymentpos.internal.messages.ReferenceMessage
import com.lanranex.module.paymentpos.internal.messages.ResultCodeMessage
import com.lanranex.module.paymentpos.internal.messages.SoftwareInfoMessage
import com.lanranex.module.paymentpos.internal.messages.StatusQueryMessage
import com.lanranex.module.paymentpos.internal.messages.TextFieldsMessage
import com.lanranex.module.paymentpos.internal.messages.VersionMessage
import com.lanranex.module.paymentpos.internal.model.ConfigKey
import com.lanranex.module.paymentpos.internal.model.CurrencyCode
import com.lanranex.module.paymentpos.internal.model.DeviceError
import com.lanranex.module.paymentpos.internal.model.EntryMode
import com.lanranex.module.paymentpos.internal.model.LogLevel
import com.lanranex.module.paymentpos.internal.model.PaymentMode
import com.lanranex.module.paymentpos.internal.tlv.CardReadType
import com.lanranex.module.paymentpos.internal.tlv.ControlCode
import com.lanranex.module.paymentpos.internal.tlv.FrameLength
import com.lanranex.module.paymentpos.internal.tlv.FrameType
import com.lanranex.module.paymentpos.internal.tlv.ProtocolVersion
import com.lanranex.module.paymentpos.internal.update.DisplayConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.datetime.number

/**
 * The engine that drives the terminal: it frames the outgoing messages, reads the terminal's
 * frames into messages, and runs initialization, card reads and transactions one at a time,
 * authorizing them at the host and reporting through EventDispatcher.
 */
internal class TransactionStateMachine(device: SessionContext) :
    Transport(PaymentMode.PUP, device), TimeoutManager.TimeoutListener {

    /**
     * SupervisorJob keeps one failed child, such as the reader, from cancelling the others; run
     * catches each operation's own errors itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * One permit, released in run's finally block when each operation ends, however it ends.
     */
    private val mutex = Semaphore(1)
    /**
     * Unlimited capacity means readFrames never suspends on send; messages queue in arrival order
     * until receive takes them.
     */
    private val incoming = Channel<Message>(Channel.UNLIMITED)
    /**
     * Calls onTimeout on this object with the key of the timer that expired.
     */
    private val timeouts = TimeoutManager(this)
    /**
     * Read only by DeviceChangePolicy in initialize, so a change here takes effect at the next
     * configure.
     */
    private var properties: HashMap<String, String>? = null
    /**
     * A default until identify replaces it with the status answer's category; framing, parsing and
     * the message builders all use the current value.
     */
    private var version = ProtocolVersion.PUP_1_6
    /**
     * Set in initialize. An operation started before that throws when it reads this property, and
     * run reports the exception as DEVICE_ERROR.
     */
    private lateinit var status: ResponseMessage
    private var reader: Job? = null
    /**
     * The job most recently launched by run; onTimeout cancels this job only.
     */
    private var operation: Job? = null
    /**
     * Lets run tell a cancellation caused by the timer from one caused by close; it is reset when
     * each operation starts.
     */
    private var timedOut = false
    /**
     * Set only while transaction waits for the application's signature image.
     */
    private var signature: CompletableDeferred<ByteArray?>? = null

    /** Raised inside an operation to end it with [error]. */
    private class EngineException(val error: DeviceError) : Exception(error.message())

    override fun configure(configParams: HashMap<String, String>?) {
        properties = configParams
        /**
         * On failure the reader is stopped and the link is closed in a separate coroutine, so the
         * error reaches the application without waiting for the disconnect.
         */
        run({ error ->
            reader?.cancel()
            scope.launch { connection.disconnect() }
            EventDispatcher.notifyInitializationError(error)
        }) { initialize() }
    }

    /**
     * Only stores the map; nothing is re-sent to the terminal.
     */
    override fun reconfigure(configParams: HashMap<String, String>) {
        properties = configParams
    }

    override fun open(params: HashMap<String, String>) {
        // The request is built from params before the operation runs; a failure is reported
        // through notifyTransactionError.
        run(EventDispatcher::notifyTransactionError) { transaction(TransactionRequest(params)) }
    }

    override fun startCardRead() {
        run(EventDispatcher::notifyCardReadError) { cardRead() }
    }

    override fun close() {
        // The timers are cancelled first so that none fires during shutdown. Cancelling the scope
        // stops the reader and any operation, and runBlocking holds the caller until the
        // disconnect has finished.
        timeouts.cancelAll()
        scope.cancel()
        runBlocking { connection.disconnect() }
    }

    /** The signature image the application returns; null when it has none. */
    override fun write(message: ByteArray?) {
        // Does nothing when no signature is pending. A CompletableDeferred completes only once, so
        // a repeated call for the same request has no effect.
        signature?.complete(message)
    }

    override fun onTimeout(key: String) {
        // timedOut is set before the cancel so that run's CancellationException branch sees it.
        Logger.log(LogLevel.Error, "No answer from the device ($key)")
        timedOut = true
        operation?.cancel()
    }

    /** Runs [block] as the only operation on the terminal; a failure or timeout goes to [onError]. */
    private fun run(onError: (DeviceError) -> Unit, block: suspend () -> Unit) {
        // Each call launches a new job and replaces operation with it.
        operation = scope.launch {
            SemaphoreAcquireLambda(this@TransactionStateMachine)(this)
            try {
                // Cleared inside the job so that a flag left by an earlier timeout cannot mark
                // this operation.
                timedOut = false
                block()
            } catch (e: EngineException) {
                Logger.log(LogLevel.Error, e.error.message())
                onError(e.error)
            } catch (e: CancellationException) {
                // Only a timer-caused cancellation is reported; a cancellation from close ends the
                // operation without a callback.
                if (timedOut) onError(DeviceError.TIMEOUT)
            } catch (e: Exception) {
                // Any other exception, including a parse failure or a lateinit access, becomes
                // DEVICE_ERROR.
                Logger.log(LogLevel.Error, "Operation failed: ${e.message ?: e.toString()}")
                onError(DeviceError.DEVICE_ERROR)
            } finally {
                // A timer left from this operation must not cancel the next one, and the permit is
                // returned even after a failure.
                timeouts.cancel(RESPONSE)
                getMutex(this@TransactionStateMachine).release()
            }
        }
    }

    // region Initialization

    private suspend fun initialize() {
        // A failed connect ends initialization with CONNECTION_ERROR before the reader starts.
        if (!connection.connect()) throw EngineException(DeviceError.CONNECTION_ERROR)
        // The reader starts before the first send so that no answer is missed.
        reader = scope.launch { readFrames() }

        // Handshake order: version, status query, protocol, date and time. Each receive takes one
        // answer; only the status answer is inspected.
        send(VersionMessage())
        receive()
        send(StatusQueryMessage())
        // An answer that is not a ResponseMessage ends initialization with DEVICE_ERROR.
        status = receive() as? ResponseMessage ?: throw EngineException(DeviceError.DEVICE_ERROR)
        // identify runs before the protocol message, so that message is built with the category
        // the terminal reported.
        identify(status)

        send(ProtocolMessage(version).apply {
            setAppId(LibraryVersion.name())
            setAppVersion(LibraryVersion.version)
        })
        receive()
        send(DateTimeMessage().apply {
            setWaitDefault(0)
            setIntervalDefault(0)
        })
        receive()

        // The policy reads the configuration map that configure stored.
        val policy = object : DeviceChangePolicy(properties) {}
        // When the serial does not match, either the change is refused with DEVICE_CHANGED or the
        // stored identifiers are cleared and initialization goes on.
        if (DeviceSerialCheck.isSerialMismatch(device)) {
            if (policy.isChangeNotAllowed()) throw EngineException(DeviceError.DEVICE_CHANGED)
            DeviceSerialCheck.clearDeviceIdentifiers()
        }
        // A terminal without valid codes has no parameters yet: the download is forced for it.
        val terminalUnconfigured = !PaymentMapper.hasValidCodes(status)
        // The download runs when the settings are unconfigured (without force) or when the
        // terminal lacks valid codes (forced).
        if (SettingsManager.isUnconfigured() || terminalUnconfigured) downloadParameters(terminalUnconfigured)
        // The Ecocard check runs only when the setting is exactly "1"; its result is only logged.
        if (SettingsManager.getValue(ConfigKey.SERVICE_ECOCARD) == "1") checkEco()

        // Reached only after every earlier step has succeeded, so a failed initialization never
        // sets enabled.
        device.enabled = true
        EventDispatcher.notifyInitializationComplete()
    }

    /**
     * Fills the session from the status answer: the serial number in its header, and vendor code,
     * model code, software name and version in its fields 01 to 04.
     */
    private fun identify(answer: ResponseMessage) {
        // readFrames parses each later message with this version.
        version = answer.category
        device.serialNumber = answer.messageHeader.trim()
        device.manufacturerCode = answer.fields["01"]
        device.modelCode = answer.fields["02"]
        device.softwareName = answer.fields["03"]
        device.softwareVersion = answer.fields["04"]
        // A missing vendor or model code is looked up as an empty string.
        device.manufacturerName = TerminalRegistry.getVendorName(device.manufacturerCode ?: "")
        device.modelName = TerminalRegistry.getModelName(device.manufacturerCode ?: "", device.modelCode ?: "")
        Logger.log(LogLevel.Info, "Device ${device.serialNumber} (${device.manufacturerName} ${device.modelName}), protocol $version")
    }

    /** Downloads the commerce parameters, imports them and sends the EMV parameters to the terminal. */
    private suspend fun downloadParameters(force: Boolean) {
        val connector = HostConnector(device, PaymentMode.PUP, force)
        // A failed update ends initialization with UPDATE_ERROR.
        if (!connector.performUpdate()) throw EngineException(DeviceError.UPDATE_ERROR)
        val config = connector.result
        // Any other result, such as LockResult, imports nothing, but the serial number is still
        // stored below.
        if (config is DisplayConfig) {
            SettingsManager.importArchive(config)
            // The entry is decoded as UTF-8 text; nothing is sent when the archive has no
            // EMVPARAM.ECO.
            config.findEntry("EMVPARAM.ECO")?.let { sendParameters(it.data.decodeToString()) }
        }
        DeviceSerialCheck.storeSerialNumber(device)
    }

    /** Asks the host whether the commerce's Ecocard service answers; its absence does not stop initialize. */
    private suspend fun checkEco() {
        // Any exception counts as unsupported, so a host failure here never fails initialize.
        val supported = try {
            TransactionMessageBuilder.checkEcoSupport(device, status)
        } catch (e: Exception) {
            false
        }
        Logger.log(LogLevel.Info, "Ecocard service ${if (supported) "available" else "unavailable"}")
    }

    /** Sends the terminal configuration of EMVPARAM.ECO as one parameter block. */
    private suspend fun sendParameters(text: String) {
        // Fields are separated by '#'. With fewer than nine fields nothing is sent. For example,
        // "a#b#c#d#e#f#g#h#i" becomes addBasicEntry(d, e, a, b, c, f, g, i), so the seventh field
        // (index 7) is never used.
        val fields = text.split("#")
        if (fields.size < 9) return
        val builder = ParameterMessageBuilder()
        builder.addBasicEntry(fields[3], fields[4], fields[0], fields[1], fields[2], fields[5], fields[6], fields[8])
        val block = builder.buildMessage(version).toByteArray(CharsetHolder.charset)
        // The announcing message and the data block are each answered before the next step.
        send(SoftwareInfoMessage().apply {
            setCounterOne(1)
            setCounterTwo(1)
        })
        receive()
        send(BinaryDataMessage().apply {
            setFirstValue(1)
            setSecondValue(1)
            setPayload(block)
        })
        receive()
    }

    // endregion

    // region Operations

    private suspend fun cardRead() {
        // A ConfigMessage without an amount starts the card read.
        send(ConfigMessage(device, version))
        // The terminal's display texts go to the card-read callback while the read lasts.
        val card = awaitCard(EventDispatcher::notifyCardReadDisplayMessage, CARD_SECONDS)
        val context = TransactionContext().apply {
            state = entryModeOf(card)
            // fillCardRead fills the track fields on the card message before it goes into the
            // context.
            device = card.apply { fillCardRead() }
        }
        // No answer is awaited after this message.
        send(ResultCodeMessage())
        EventDispatcher.notifyCardReadComplete(PaymentMapper.buildAccount(context))
    }

    private suspend fun transaction(request: TransactionRequest) {
        // A currency setting that is not numeric throws here, and run reports it as DEVICE_ERROR.
        request.cardCurrency = CurrencyCode.fromCode(SettingsManager.getValue(ConfigKey.COMMERCE_CURRENCY, "978").toInt())
        // The reference message is sent only when an operation number is given; a missing
        // authorization code or date is sent as an empty string.
        if (request.operationNumber != null) {
            send(ReferenceMessage().apply {
                setOperationNumber(request.operationNumber)
                setAuthorizationCode(request.authorizationCode ?: "")
                setTransactionDate(request.transactionDate ?: "")
            })
        }
        send(ConfigMessage(device, version).apply {
            setAmount(request.amount)
            setUiLanguage(request.language)
            // Donations are offered only when the request says one is due.
            if (request.donationRequest.isDonationDue) setDonations(request.donationRequest.donationMessage)
        })

        // The card is read and authorized at most twice: a second time only when presentAgain
        // allows it, and then the second card and result replace the first.
        var card = awaitCard(EventDispatcher::notifyTransactionDisplayMessage, CARD_SECONDS)
        var tx = authorize(request, card)
        if (presentAgain(request, tx, card)) {
            card = awaitCard(EventDispatcher::notifyTransactionDisplayMessage, CARD_SECONDS)
            tx = authorize(request, card)
        }

        send(TextFieldsMessage().apply {
            // Tells the terminal the host's decision and authorization code.
            setHeader(if (tx.approved) "00" else "05")
            setData(tx.data.merchant.authorizationCode)
            setTrailer(tx.data.card.deniedDescription ?: "")
        })
        val final = awaitFinal()
        // When the host approved but the terminal did not accept, the sale is reversed and marked
        // declined. showCard then fills the card number and name again where markDeclined left
        // them empty.
        if (tx.approved && final.status != CardReadType.ACCEPTED) {
            TransactionMessageBuilder.buildReversal(tx, device, status)
            TransactionMessageBuilder.markDeclined(tx, final, request.language)
            showCard(tx, card)
        }
        // Runs after any reversal, so donate sees the final approval state.
        donate(request, card, tx)
        // Marked complete before any signature is requested.
        request.completed = true

        var image: ByteArray? = null
        // A signature is taken only when request.printer.approved holds, and only when the
        // terminal supplied no image.
        if (request.printer.approved) {
            image = PaymentMapper.extractImage(final, device)
            val required = request.signatureRequested &&
                SignatureRules.requiresSignature(request.transactionType, request.state, tx.cardInfo.data.cvmResults, request.confirmation, false)
            if (image == null && required) {
                val pending = CompletableDeferred<ByteArray?>()
                signature = pending
                // The response timer is cancelled so that waiting for the application is not
                // treated as a terminal timeout. await has no time limit of its own; it ends with
                // write or when the scope is cancelled.
                timeouts.cancel(RESPONSE)
                EventDispatcher.notifyTransactionSignatureRequested(PaymentMapper.buildSummary(request, device))
                image = pending.await()
            }
        }
        // Ends the operation on the terminal before the receipt goes to the application; image is
        // null when no signature was taken.
        send(ResultCodeMessage())
        val receipt = PaymentMapper.buildReceipt(request, device)
        receipt.signature = image
        EventDispatcher.notifyTransactionComplete(receipt)
    }

    /** Authorizes the operation for the card the terminal read; a host that fails is a HOST_ERROR. */
    private suspend fun authorize(request: TransactionRequest, card: DataMessage): Transaction {
        // These fields are set before the host call because the message builders read them from
        // the request.
        request.authorizationResponse = card
        request.state = entryModeOf(card)
        // Every exception from the host call, including an EngineException, becomes HOST_ERROR.
        val tx = try {
            hostOperation(request, card)
        } catch (e: Exception) {
            Logger.log(LogLevel.Error, "Host: ${e.message ?: e.toString()}")
            throw EngineException(DeviceError.HOST_ERROR)
        }
        request.transaction = tx
        showCard(tx, card)
        return tx
    }

    /**
     * Whether the host asked for the contactless card again (entry code 0195 or 0196) and
     * ContactlessPolicy allows it for this terminal and card: then the terminal is told, and the tap
     * mode the policy resolves goes with the next request. It is asked once per operation.
     */
    private suspend fun presentAgain(request: TransactionRequest, tx: Transaction, card: DataMessage): Boolean {
        // Once a re-presentation has been allowed, entryMode is no longer null, so a second call
        // returns false here.
        if (request.entryMode != null) return false
        // These fields are set on the transaction before ContactlessPolicy checks it.
        tx.isContactlessRequested = request.state in CONTACTLESS
        tx.card.entry.entryCode = tx.data.card.deniedCode.orEmpty()
        tx.card.entry.isContactlessCapable = PaymentMapper.isSupportedByCard(device)
        // A model missing from the registry counts as not contactless.
        tx.terminal.profile.contactless = TerminalRegistry.lookupModel(device)?.supportsContactless == true
        if (!ContactlessPolicy.isContactlessAllowed(tx, card)) return false
        request.entryMode = ContactlessPolicy.resolveTapMode(tx, card)
        send(TextFieldsMessage().apply {
            setHeader(tx.card.entry.entryCode)
            setTrailer(tx.data.card.deniedDescription ?: "")
        })
        return true
    }

    /** The host operation for the card the terminal read. */
    private suspend fun hostOperation(request: TransactionRequest, card: DataMessage): Transaction = when {
        card is Message0100 -> TransactionMessageBuilder.buildChipPayment(request, device, status)
        card is FinancialRequest && request.customerReference != null ->
            TransactionMessageBuilder.buildPurchaseWithReference(request.pinOnlineBox, device, status, request.customerReference)
        card is FinancialRequest -> TransactionMessageBuilder.buildPurchase(request.pinOnlineBox, device, status)
        else -> TransactionMessageBuilder.buildCardPayment(request, device, status)
    }

    /**
     * The card as the terminal read it, where the host's answer has none: its CVM results, its
     * number masked but for the last four digits, and the cardholder's name.
     */
    private fun showCard(tx: Transaction, card: DataMessage) {
        // Takes tag 9F34 from the terminal's track data, or an empty string when there is none.
        tx.cardInfo.data.cvmResults = card.trackData?.get("9F34") ?: ""
        val pan = card.pan.orEmpty()
        // A 16-digit PAN ending in 0119 becomes twelve asterisks followed by "0119". A PAN of
        // three digits gets no asterisks (maxOf(-1, 0) is 0) and is kept whole.
        if (tx.data.merchant.cardPAN.isEmpty()) tx.data.merchant.cardPAN = "*".repeat(maxOf(pan.length - 4, 0)) + pan.takeLast(4)
        if (tx.data.merchant.cardholderName.isEmpty()) tx.data.merchant.cardholderName = card.cardholderName.orEmpty().trim()
    }

    /** Sends the donation the cardholder accepted on the terminal once the sale is approved. */
    private suspend fun donate(request: TransactionRequest, card: DataMessage, tx: Transaction) {
        val donation = request.donationRequest
        // Nothing is sent unless the sale was approved, a donation was due and the card message
        // carries donations.
        if (!tx.approved || !donation.isDonationDue || card.donations.isNullOrEmpty()) return
        val operation = TransactionMessageBuilder.buildManualSale(request, device, status)
        donation.transaction = operation
        // The donation is recorded as applied only when its own sale was approved.
        donation.markDonationApplied(operation.approved)
    }

    /** Waits for the card data, passing the terminal's display messages to [display]. */
    private suspend fun awaitCard(display: (String) -> Unit, seconds: Int): DataMessage {
        // Each receive restarts the timer, so the limit is per message, not for the whole read.
        while (true) {
            when (val message = receive(seconds)) {
                is DataMessage -> return message
                is WaitEvent -> display(message.text)
                is ReadEvent -> display(message.text)
                is AuthEvent -> display(message.text)
                is CurrencyEvent -> EventDispatcher.notifyTransactionDisplayDccMessage(message.text)
                is ErrorEvent -> throw EngineException(
                    if (message.code == CardReadType.CANCELLED.code) DeviceError.CANCELLED else DeviceError.DEVICE_ERROR
                )
                else -> Logger.log(LogLevel.Debug, "Ignored message during card read")
            }
        }
    }

    /** Waits for the terminal's final decision on the operation. */
    private suspend fun awaitFinal(): AuthorizationMessage {
        while (true) {
            when (val message = receive(CARD_SECONDS)) {
                is AuthorizationMessage -> return message
                is ErrorEvent -> throw EngineException(DeviceError.DEVICE_ERROR)
                is AuthEvent -> EventDispatcher.notifyTransactionDisplayMessage(message.text)
                else -> Logger.log(LogLevel.Debug, "Ignored message while completing")
            }
        }
    }

    /**
     * The card mode's name is preferred, with the media's name as fallback. The name is mapped to
     * EntryMode by name, and an unknown name throws IllegalArgumentException, which run reports as
     * DEVICE_ERROR. With neither present, the result is NONE.
     */
    private fun entryModeOf(card: DataMessage): EntryMode =
        (card.cardMode?.name ?: card.cardMedia?.name)?.let { EntryMode.valueOf(it) } ?: EntryMode.NONE

    /**
     * Card read data from the track TLV: tag 56 track 1, tag 57 track 2, 5F30 service code and
     * 5F24 expiry (YYMMDD); a manually entered card keeps its number and expiry instead.
     */
    private fun DataMessage.fillCardRead() {
        // A card message without track data is left unchanged.
        val tlv = trackData ?: return
        trackPresent = false
        // Tag 56 is converted from hex to text; tag 57 is kept as it arrives.
        track1 = PosMessage.hexToText(tlv["56"])
        track2 = tlv["57"]
        cardServiceCode = tlv["5F30"]
        val expiryDate = tlv["5F24"]
        // For expiry "261231" the check compares 202612 with the current year*100+month: the card
        // is not expired in December 2026 and is expired from January 2027. A value shorter than
        // four characters leaves isExpiredCard untouched.
        if (entryModeOf(this) == EntryMode.MANUAL) {
            this.expiryDate = expiryDate.take(4)
        } else if (expiryDate.length >= 4) {
            val now = Clock.now()
            isExpiredCard = ("20" + expiryDate.take(4)).toInt() < now.year * 100 + now.month.number
        }
    }

    // endregion

    // region Frames

    private suspend fun send(message: OutgoingMessage) {
        // The message is split so that no frame exceeds MAX_FRAME_LENGTH. When a write fails, the
        // frames already written stay sent.
        val frames = message.toFrames(MAX_FRAME_LENGTH)
        for (frame in frames) {
            if (!connection.write(frame.encode())) throw EngineException(DeviceError.CONNECTION_ERROR)
        }
    }

    /** The next message of the terminal; the wait is bounded by the response timeout. */
    private suspend fun receive(seconds: Int = RESPONSE_SECONDS): Message {
        // When the timer fires first, the operation is cancelled while it is suspended here, so
        // receive throws instead of returning.
        timeouts.schedule(RESPONSE, seconds)
        val message = incoming.receive()
        timeouts.cancel(RESPONSE)
        return message
    }

    /** Reads the terminal's bytes, splits them into frames and hands each complete message on. */
    private suspend fun readFrames() {
        // The decoder and the parts list persist across reads, so a message split over several
        // reads is reassembled.
        val decoder = FrameDecoder()
        val parts = ArrayList<FrameBuilder>()
        while (scope.isActive) {
            val data = try {
                // A read failure is treated like an empty read: the loop waits 10 ms and tries
                // again.
                connection.read(1024)
            } catch (e: Exception) {
                null
            }
            if (data == null) {
                delay(10)
                continue
            }
            for (frame in decoder.feed(data)) {
                parts.add(frame)
                if (frame.isLastFrame) {
                    // A copy is passed because parts is cleared right after. The message is parsed
                    // with the version current at that moment, and an unparsable message is
                    // dropped.
                    val message = Message.parse(ArrayList(parts), version, device)
                    parts.clear()
                    if (message != null) incoming.send(message) else Logger.log(LogLevel.Error, "Unreadable message from the device")
                }
            }
        }
    }

    companion object {
        private const val RESPONSE = "response"
        private const val RESPONSE_SECONDS = 10
        private const val CARD_SECONDS = 60
        private const val MAX_FRAME_LENGTH = 1024
        private val CONTACTLESS = setOf(
            EntryMode.CONTACTLESS_CHIP, EntryMode.CONTACTLESS_MAGSTRIPE, EntryMode.NFC_CHIP, EntryMode.NFC_MAGSTRIPE,
        )

        /**
         * run releases the permit through this accessor.
         */
        fun getMutex(owner: TransactionStateMachine): Semaphore = owner.mutex
    }
}

/**
 * Splits a byte stream into frames: DLE STX, the escaped body (a doubled DLE is one DLE byte),
 * DLE ETX or DLE ETB, then the CRC-16 of everything after DLE STX up to the end marker. The first
 * frame of a message starts with its code and a four-digit length. A frame whose CRC does not
 * match is dropped.
 */
internal class FrameDecoder {
    /**
     * Holds the bytes not yet consumed between feed calls.
     */
    private var buffer = ByteArray(0)
    /**
     * True when the next frame starts a message: initially, after an ETX frame, and after a frame
     * with a wrong CRC.
     */
    private var expectHeader = true

    /**
     * Returns every complete frame in the buffer; an incomplete tail waits for the next call.
     */
    fun feed(data: ByteArray): List<FrameBuilder> {
        buffer += data
        val frames = ArrayList<FrameBuilder>()
        while (true) {
            val frame = next() ?: break
            frames.add(frame)
        }
        return frames
    }

    private fun next(): FrameBuilder? {
        val dle = ControlCode.DLE.value
        // Bytes before the first DLE STX are discarded only once a frame after them completes.
        val start = (0 until buffer.size - 1).firstOrNull { buffer[it] == dle && buffer[it + 1] == ControlCode.STX.value }
            ?: return null
        var i = start + 2
        var body = ByteArray(0)
        // The loop needs two bytes to read a DLE pair. Returning null leaves the buffer untouched,
        // so the next feed scans the frame again from DLE STX.
        while (i + 1 < buffer.size) {
            if (buffer[i] == dle) {
                val next = buffer[i + 1]
                if (next == dle) {
                    body += dle
                    i += 2
                    continue
                }
                if (next == ControlCode.ETX.value || next == ControlCode.ETB.value) {
                    // The two CRC bytes after the end marker must have arrived.
                    if (i + 4 > buffer.size) return null
                    val end = i + 2
                    val raw = buffer.copyOfRange(start, end)
                    // The CRC covers the escaped bytes from after DLE STX through the end marker.
                    // For DLE STX 'A' DLE ETX c1 c2, that is 'A' DLE ETX, checked against c1 c2.
                    val valid = Crc16.verify(raw, 2, raw.size, buffer.copyOfRange(end, end + 2))
                    // The frame and its CRC are consumed whether or not the CRC matches.
                    buffer = buffer.copyOfRange(end + 2, buffer.size)
                    if (!valid) {
                        Logger.log(LogLevel.Error, "Frame with a wrong CRC dropped")
                        expectHeader = true
                        // A frame with a wrong CRC resets message assembly, and scanning goes on
                        // with the next frame.
                        return next()
                    }
                    return build(body, next == ControlCode.ETX.value)
                }
            }
            // A DLE followed by any byte other than DLE, ETX or ETB is kept in the body as data.
            body += buffer[i]
            i++
        }
        return null
    }

    /**
     * expectHeader becomes last, so a frame after ETB is read as the continuation of the same
     * message.
     */
    private fun build(body: ByteArray, last: Boolean): FrameBuilder {
        val head = expectHeader
        expectHeader = last
        if (!head) {
            return FrameBuilder("", 0, if (last) FrameType.MultipartEnd else FrameType.MultipartBody, body)
        }
        // The head frame needs at least 4 + digits bytes. The length field counts the code and its
        // own digits, so with 4 digits, body "ABCD0012wxyz" gives code ABCD and length 12 - 4 - 4
        // = 4.
        val digits = FrameLength.STANDARD_LENGTH.length()
        val code = String(body, 0, 4, CharsetHolder.charset)
        val length = String(body, 4, digits, CharsetHolder.charset).toInt()
        val type = if (last) FrameType.SingleFrame else FrameType.MultipartHead
        return FrameBuilder(code, length - digits - 4, type, body.copyOfRange(4 + digits, body.size))
    }
}
