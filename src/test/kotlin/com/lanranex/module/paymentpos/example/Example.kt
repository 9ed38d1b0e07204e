/*
 * Runs a single sale from start to finish as a program. It points the update host settings at
 * loopback, initializes against a terminal at the given port and exits with status 1 if that
 * fails. It then prints the terminal and commerce information, waits for READY, sells 1234 cents,
 * prints the outcome and both ticket texts, waits for READY again and terminates with status 0.
 */
package com.lanranex.module.paymentpos.example

import com.lanranex.module.paymentpos.DeviceTcpip
import com.lanranex.module.paymentpos.Error
import com.lanranex.module.paymentpos.Events
import com.lanranex.module.paymentpos.LibraryStatus
import com.lanranex.module.paymentpos.PaymentPOS
import com.lanranex.module.paymentpos.TransactionRequestSignatureInformation
import com.lanranex.module.paymentpos.TransactionResult
import com.lanranex.module.paymentpos.internal.events.SettingsManager
import com.lanranex.module.paymentpos.internal.model.ConfigKey
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * Plays a point-of-sale application: points the settings at the stand-ins on loopback, initializes
 * against the terminal stand-in, sells 12,34 EUR, prints the result and both tickets, terminates.
 * Arguments: the terminal's port and the parameter server's port (default 7100 and 7101).
 */
fun main(args: Array<String>) {
    val terminalPort = args.getOrNull(0)?.toInt() ?: 7100
    // Kept as text because the setting takes a string; only the terminal port is parsed, and a
    // non-numeric one throws.
    val updatePort = args.getOrNull(1) ?: "7101"
    SettingsManager.setRawValue("UPDATE_HOST_IP_1", "127.0.0.1")
    SettingsManager.setRawValue("UPDATE_HOST_IP_2", "")
    SettingsManager.setRawValue("UPDATE_HOST_IP_3", "")
    SettingsManager.setValue(ConfigKey.UPDATE_HOST_PORT, updatePort)

    val initialized = CompletableFuture<Error?>()
    PaymentPOS.initialize(DeviceTcpip("127.0.0.1", terminalPort), object : Events.Initialization {
        override fun onInitializationComplete() { initialized.complete(null) }
        override fun onInitializationError(error: Error) { initialized.complete(error) }
    })
    // Waits up to 30 seconds; a timeout throws rather than reaching the exit call.
    initialized.get(30, TimeUnit.SECONDS)?.let {
        println("Initialization failed: ${it.code} ${it.message}")
        exitProcess(1)
    }
    val information = PaymentPOS.getInformation()
    println("Terminal ${information.deviceSerialNumber} (${information.deviceManufacturerName} ${information.deviceModelName}) for ${information.commerceName}")
    // Polls every 10 ms, with no time limit, until the library can take the sale.
    while (PaymentPOS.libraryStatus != LibraryStatus.READY) Thread.sleep(10)

    val outcome = CompletableFuture<Any>()
    PaymentPOS.sale(1234, object : Events.Transaction {
        override fun onTransactionRequestSignature(transactionRequestSignatureInformation: TransactionRequestSignatureInformation) {
            // Any signature request is answered with no image.
            PaymentPOS.returnTransactionRequestedSignature(null)
        }
        override fun onTransactionComplete(result: TransactionResult) { outcome.complete(result) }
        override fun onTransactionError(error: Error) { outcome.complete(error) }
        override fun onTransactionDisplayMessage(message: String) { println("Terminal: $message") }
        override fun onTransactionDisplayDCCMessage(message: String) { println("Terminal: $message") }
    })
    // get throws if no outcome arrives within 60 seconds.
    when (val result = outcome.get(60, TimeUnit.SECONDS)) {
        is TransactionResult -> {
            // The currency formats the amount, which is held in cents.
            println("Sale ${result.result}: ${result.currency?.getFormattedAmount(result.amount)}, card ${result.cardPAN}, " +
                "authorization ${result.authorizationCode}, operation ${result.operationNumber}")
            println(PaymentPOS.generateCommerceTransactionTicketText(result))
            println(PaymentPOS.generateCardholderTransactionTicketText(result))
        }
        else -> println("Sale failed: $result")
    }
    // Waits for the library to return to READY before terminating it.
    while (PaymentPOS.libraryStatus != LibraryStatus.READY) Thread.sleep(10)
    PaymentPOS.terminate()
    // Ends the process explicitly with status 0.
    exitProcess(0)
}
