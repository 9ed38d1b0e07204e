package com.lanranex.module.paymentpos

import com.lanranex.module.paymentpos.internal.events.PaymentPosManager
import java.util.HashMap
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime

class PaymentPOS {
    companion object {
        /**
         * This one instance backs every device-bound call here (initialize, transactions, status,
         * transaction lists), so the process has a single shared session. Log, language,
         * configuration, version and ticket calls go through the PaymentPosManager class instead
         * and never touch this instance.
         */
        private val paymentPOSManager = PaymentPosManager()

        /**
         * Sets the execution environment.
         * Check Environment for available environments.
         * @param environment Environment
         * @return Boolean Indicates whether the operation was performed successfully.
         */
        @JvmStatic
        fun setEnvironment(environment: Environment): Boolean {
            // Only the constant's name is passed, so this goes through the same path as the String
            // overload. Renaming an Environment constant changes the string the manager receives.
            return paymentPOSManager.setEnvironment(environment.name)
        }

        /**
         * Sets the execution environment.
         * Check Environment for available environments.
         * @param environment String Environment
         * @return Boolean Indicates whether the operation was performed successfully.
         */
        @JvmStatic
        fun setEnvironment(environment: String): Boolean {
            // The string reaches the manager as given; the returned Boolean is the only sign it
            // was rejected.
            return paymentPOSManager.setEnvironment(environment)
        }

        /**
         * Initializes the POS device for payment operations.
         * @param device Device Information about the POS device.
         * @param eventListener Events.Initialization A listener that emits the initialization result.
         * @param extraParameters HashMap<String, String> Additional extra parameters for specific device integrations.
         * @return Boolean Indicates whether the process was successfully initiated.
         */
        @JvmStatic
        @JvmOverloads
        fun initialize(device: Device, eventListener: Events.Initialization, extraParameters: HashMap<String, String>? = null): Boolean {
            // @JvmOverloads gives Java callers a two-argument form in which extraParameters is
            // null. The result only reports whether initialization started; the outcome arrives
            // through eventListener.
            return paymentPOSManager.initialize(device, eventListener, extraParameters)
        }

        /**
         * Terminates the connection with the POS device connected in the library.
         * @return Boolean Indicates whether the operation was performed successfully.
         */
        @JvmStatic
        fun terminate(): Boolean {
            // Ends the session held by the shared instance; afterwards device-bound calls need a
            // new initialize.
            return paymentPOSManager.terminate()
        }

        /**
         * Performs a payment transaction through the device connected in the library.
         * @param amount Long The payment amount.
         * @param eventListener Events.Transaction A listener that emits the transaction result.
         * @param extraParameters HashMap<String, String> Additional extra parameters for specific device integrations.
         * @return Boolean Indicates whether the process was successfully initiated.
         */
        @JvmStatic
        @JvmOverloads
        fun sale(amount: Long, eventListener: Events.Transaction, extraParameters: HashMap<String, String>? = null): Boolean {
            return paymentPOSManager.sale(amount, eventListener, extraParameters)
        }

        /**
         * Performs a sale reversal transaction through the device connected in the library.
         * @param amount Long The voided amount.
         * @param operationNumber String The transaction number that will be voided.
         * @param authorizationCode String The authorization code of the transaction that will be voided.
         * @param transactionDate LocalDate The date of the transaction that will be voided.
         * @param eventListener Events.Transaction A listener that emits the transaction result.
         * @return Boolean Indicates whether the process was successfully initiated.
         */
        @JvmStatic
        fun saleReversal(amount: Long, operationNumber: String, authorizationCode: String, transactionDate: LocalDate, eventListener: Events.Transaction): Boolean {
            // Sale, refund and credit-note reversals all make this same call with no
            // extraParameters, so the manager is never told which kind of operation is being
            // reversed. Any difference in behaviour has to come from the operation number,
            // authorization code and date.
            return reversal(amount, operationNumber, authorizationCode, transactionDate, eventListener)
        }

        /**
         * Performs a refund transaction through the device connected in the library.
         * @param amount Long The payment amount.
         * @param operationNumber String The transaction number that will be voided.
         * @param authorizationCode String The authorization code of the transaction that will be voided.
         * @param transactionDate LocalDate The date of the transaction that will be voided.
         * @param eventListener Events.Transaction A listener that emits the transaction result.
         * @param extraParameters HashMap<String, String> Additional extra parameters for specific device integrations.
         * @return Boolean Indicates whether the process was successfully initiated.
         */
        @JvmStatic
        @JvmOverloads
        fun refund(amount: Long, operationNumber: String, authorizationCode: String, transactionDate: LocalDate, eventListener: Events.Transaction, extraParameters: HashMap<String, String>? = null): Boolean {
            return paymentPOSManager.refund(amount, operationNumber, authorizationCode, transactionDate, eventListener, extraParameters)
        }

        /**
         * Performs a refund reversal transaction through the device connected in the library.
         * @param amount Long The voided amount.
         * @param operationNumber String The transaction number that will be voided.
         * @param authorizationCode String The authorization code of the transaction that will be voided.
         * @param transactionDate LocalDate The date of the transaction that will be voided.
         * @param eventListener Events.Transaction A listener that emits the transaction result.
         * @return Boolean Indicates whether the process was successfully initiated.
         */
        @JvmStatic
        fun refundReversal(amount: Long, operationNumber: String, authorizationCode: String, transactionDate: LocalDate, eventListener: Events.Transaction): Boolean {
            // Same call as saleReversal and creditNoteReversal, with no extraParameters. Callers
            // who need extra parameters must call reversal directly.
            return reversal(amount, operationNumber, authorizationCode, transactionDate, eventListener)
        }

        /**
         * Performs a credit note transaction through the device connected in the library.
         * @param amount Long The payment amount.
         * @param eventListener Events.Transaction A listener that emits the transaction result.
         * @param extraParameters HashMap<String, String> Additional extra parameters for specific device integrations.
         * @return Boolean Indicates whether the process was successfully initiated.
         */
        @JvmStatic
        @JvmOverloads
        fun creditNote(amount: Long, eventListener: Events.Transaction, extraParameters: HashMap<String, String>? = null): Boolean {
            return paymentPOSManager.creditNote(amount, eventListener, extraParameters)
        }

        /**
         * Performs a credit note reversal transaction through the device connected in the library.
         * @param amount Long The voided amount.
         * @param operationNumber String The transaction number that will be voided.
         * @param authorizationCode String The authorization code of the transaction that will be voided.
         * @param transactionDate LocalDate The date of the transaction that will be voided.
         * @param eventListener Events.Transaction A listener that emits the transaction result.
         * @return Boolean Indicates whether the process was successfully initiated.
         */
        @JvmStatic
        fun creditNoteReversal(amount: Long, operationNumber: String, authorizationCode: String, transactionDate: LocalDate, eventListener: Events.Transaction): Boolean {
            // Same call as the other two reversal wrappers, with extraParameters left null.
            return reversal(amount, operationNumber, authorizationCode, transactionDate, eventListener)
        }

        /**
         * Performs a preauthorization through the device connected in the library.
         * @param amount Long The preauthorized amount.
         * @param eventListener Events.Transaction A listener that emits the transaction result.
         * @param extraParameters HashMap<String, String> Additional extra parameters for specific device integrations.
         * @return Boolean Indicates whether the process was successfully initiated.
         */
        @JvmStatic
        @JvmOverloads
        fun preauthorization(amount: Long, eventListener: Events.Transaction, extraParameters: HashMap<String, String>? = null): Boolean {
            return paymentPOSManager.preauthorization(amount, eventListener, extraParameters)
        }

        /**
         * Performs a preauthorization confirmation through the device connected in the library.
         * @param amount Long The preauthorization amount.
         * @param operationNumber String The referential number or reference of the preauthorization.
         * @param authorizationCode String The authorization number of the preauthorization.
         * @param transactionDate LocalDate The transaction date of the preauthorization.
         * @param eventListener Events.Transaction A listener that emits the transaction result.
         * @param extraParameters HashMap<String, String> Additional extra parameters for specific device integrations.
         * @return Boolean Indicates whether the process was successfully initiated.
         */
        @JvmStatic
        @JvmOverloads
        fun confirmPreauthorization(amount: Long, operationNumber: String, authorizationCode: String, transactionDate: LocalDate, eventListener: Events.Transaction, extraParameters: HashMap<String, String>? = null): Boolean {
            // The public name confirmPreauthorization maps to preauthorizationConfirmation. The
            // operation number, authorization code and date identify the preauthorization being
            // confirmed.
            return paymentPOSManager.preauthorizationConfirmation(amount, operationNumber, authorizationCode, transactionDate, eventListener, extraParameters)
        }

        /**
         * Performs a cancellation of a preauthorization confirmation through the device connected in the library.
         * @param amount Long The canceled amount.
         * @param operationNumber String The referential number or reference of the preauthorization confirmation.
         * @param authorizationCode String The authorization number of the preauthorization confirmation.
         * @param transactionDate LocalDate The transaction date of the preauthorization confirmation.
         * @param eventListener Events.Transaction A listener that emits the transaction result.
         * @return Boolean Indicates whether the process was successfully initiated.
         */
        @JvmStatic
        @JvmOverloads
        fun cancelPreauthorization(amount: Long, operationNumber: String, authorizationCode: String, transactionDate: LocalDate, eventListener: Events.Transaction, extraParameters: HashMap<String, String>? = null): Boolean {
            // Unlike the reversal wrappers, this takes @JvmOverloads and forwards extraParameters.
            return paymentPOSManager.preauthorizationCancellation(amount, operationNumber, authorizationCode, transactionDate, eventListener, extraParameters)
        }

        /**
         * Performs a substitution of the original amount of a confirmed preauthorization.
         * @param newAmount Long The new substituted amount.
         * @param operationNumber String The referential number or reference of the preauthorization confirmation.
         * @param authorizationCode String The authorization number of the preauthorization confirmation.
         * @param transactionDate LocalDate The transaction date of the preauthorization confirmation.
         * @param eventListener Events.Transaction A listener that emits the transaction result.
         * @param extraParameters HashMap<String, String> Additional extra parameters for specific device integrations.
         * @return Boolean Indicates whether the process was successfully initiated.
         */
        @JvmStatic
        @JvmOverloads
        fun substitutePreauthorization(newAmount: Long, operationNumber: String, authorizationCode: String, transactionDate: LocalDate, eventListener: Events.Transaction, extraParameters: HashMap<String, String>? = null): Boolean {
            // newAmount is the replacement amount for the confirmed preauthorization, not a
            // difference from the original.
            return paymentPOSManager.preauthorizationSubstitution(newAmount, operationNumber, authorizationCode, transactionDate, eventListener, extraParameters)
        }

        /**
         * Performs a reversal transaction through the device connected in the library.
         * @param amount Long The voided amount.
         * @param operationNumber String The transaction number that will be voided.
         * @param authorizationCode String The authorization code of the transaction that will be voided.
         * @param transactionDate LocalDate The date of the transaction that will be voided.
         * @param eventListener Events.Transaction A listener that emits the transaction result.
         * @param extraParameters HashMap<String, String> Additional extra parameters for specific device integrations.
         * @return Boolean Indicates whether the process was successfully initiated.
         */
        @JvmStatic
        @JvmOverloads
        fun reversal(amount: Long, operationNumber: String, authorizationCode: String, transactionDate: LocalDate, eventListener: Events.Transaction, extraParameters: HashMap<String, String>? = null): Boolean {
            return paymentPOSManager.reversal(amount, operationNumber, authorizationCode, transactionDate, eventListener, extraParameters)
        }

        /**
         * Reads the card from the device connected in the library.
         * @param eventListener Events.CardRead A listener that emits the card read result.
         * @return Boolean Indicates whether the process was successfully initiated.
         */
        @JvmStatic
        fun cardRead(eventListener: Events.CardRead): Boolean {
            // The result only says whether the read started; card data comes through
            // eventListener.
            return paymentPOSManager.readCard(eventListener)
        }

        /**
         * Sends additional information requested by the device such as the signature image.
         * @param signatureBitmap ByteArray The requested data as a byte array.
         */
        @JvmStatic
        fun returnTransactionRequestedSignature(signatureBitmap: ByteArray?) {
            // A null signatureBitmap is forwarded as is, not replaced with an empty array.
            paymentPOSManager.sendData(signatureBitmap)
        }

        /**
         * Adds a listener for internal log events.
         * @param listener Events.Log A listener that emits log events.
         */
        @JvmStatic
        fun addLogEventHandler(listener: Events.Log) {
            // Registration is class-level, so it is independent of initialize and terminate on the
            // shared instance.
            PaymentPosManager.registerLogListener(listener)
        }

        /**
         * Removes the listener for internal log events.
         */
        @JvmStatic
        fun removeLogEventHandler() {
            // No listener is passed in, so this cannot target one specific listener added through
            // addLogEventHandler.
            PaymentPosManager.unregisterLogListener()
        }

        /**
         * Sets the language of the messages displayed during the transaction.
         * @param languageCode String The language code.
         */
        @JvmStatic
        fun setLanguage(languageCode: String) {
            // Class-level setting, applied independently of the shared session instance.
            PaymentPosManager.setLanguage(languageCode)
        }

        /**
         * Restores the default configuration properties of the library.
         */
        @JvmStatic
        fun resetConfiguration() {
            // Class-level reset; it does not go through the shared session instance.
            PaymentPosManager.resetConfiguration()
        }

        /**
         * Sets a specific property required for the correct configuration of the integration being used.
         * Check the documentation of the integration in use.
         * @param parameter String The name of the extra property.
         * @param value String The new value of the extra property.
         */
        @JvmStatic
        fun setExtraConfiguration(parameter: String, value: String) {
            // The pair goes to the class-level setLogProperty, so it applies process-wide rather
            // than to the current session. It is not undone by terminate, only by whatever
            // resetConfiguration restores.
            PaymentPosManager.setLogProperty(parameter, value)
        }

        @JvmStatic
        val libraryVersion: String
            get() {
                // Read from the class, so it needs no initialized device.
                return PaymentPosManager.getVersion()
            }

        @JvmStatic
        val libraryStatus: LibraryStatus
            get() {
                // Unlike libraryVersion, this is read from the shared session instance.
                return paymentPOSManager.getLibraryStatus()
            }

        @JvmStatic
        fun getInformation(): Information {
            return paymentPOSManager.getInformation()
        }

        /**
         * Generates a printable transaction ticket for the merchant.
         * @param transactionResult TransactionResult Transaction result to generate the ticket.
         * @param extraParameters HashMap<String, String> Additional extra parameters for specific device integrations.
         * @return String The transaction ticket in text format.
         */
        @JvmStatic
        @JvmOverloads
        fun generateCommerceTransactionTicketText(transactionResult: TransactionResult, extraParameters: HashMap<String, String>? = null): String {
            // Built from the TransactionResult and extraParameters by a class-level call, not
            // through the shared session instance.
            return PaymentPosManager.getCommerceReceipt(transactionResult, extraParameters)
        }

        /**
         * Generates a printable transaction ticket for the cardholder.
         * @param transactionResult TransactionResult Transaction result to generate the ticket.
         * @param extraParameters HashMap<String, String> Additional extra parameters for specific device integrations.
         * @return String The transaction ticket in text format.
         */
        @JvmStatic
        @JvmOverloads
        fun generateCardholderTransactionTicketText(transactionResult: TransactionResult, extraParameters: HashMap<String, String>? = null): String {
            // Same class-level path as the merchant ticket; only the receipt kind differs.
            return PaymentPosManager.getCardholderReceipt(transactionResult, extraParameters)
        }

        /**
         * Gets the list of transactions with a date less than or equal to the date provided.
         * @param maxDate LocalDateTime Maximum date of the transactions to search.
         * @return TransactionList A list of transactions carried out in the library.
         */
        @JvmStatic
        @Throws(InterruptedException::class)
        fun getCommerceTransactionsList(maxDate: LocalDateTime?): TransactionList? {
            // The false flag selects transactions recorded in the library;
            // getDeviceTransactionsList passes true for those stored on the device. A null maxDate
            // is forwarded unchanged. @Throws is there so Java callers see the checked
            // InterruptedException this call may raise.
            return paymentPOSManager.getTransactionList(maxDate, false)
        }

        /**
         * Obtains the list of transactions previously stored in the device connected to the library.
         * @param maxDate LocalDateTime Maximum date of the transactions to search.
         * @return TransactionList A list of transactions carried out on the device.
         */
        @JvmStatic
        @Throws(InterruptedException::class)
        fun getDeviceTransactionsList(maxDate: LocalDateTime?): TransactionList? {
            // Same call as getCommerceTransactionsList with the flag set to true, so both lists
            // share filtering and null handling.
            return paymentPOSManager.getTransactionList(maxDate, true)
        }
    }
}
