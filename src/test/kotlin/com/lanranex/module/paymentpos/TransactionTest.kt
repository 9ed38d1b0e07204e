/*
 * Drives each card operation of PaymentPOS end to end against processes started through Stub.
 * Every test starts host.py, which records its operations as lines of a temporary journal, and
 * terminal.py, then points the settings at their loopback ports and initializes. Each operation
 * goes through run, which requires the call to return true, then waits for the Listener's future
 * to receive a TransactionResult or an Error and for the library to be READY again. Assertions
 * check the result, the texts shown to the cardholder and the types found in the journal. After
 * each test, stop terminates the library and closes every Stub.
 */
package com.lanranex.module.paymentpos

import com.lanranex.module.paymentpos.internal.defaults.Clock
import com.lanranex.module.paymentpos.internal.events.SettingsManager
import com.lanranex.module.paymentpos.internal.model.ConfigKey
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Card operations through PaymentPOS, against the terminal and authorization host stand-ins. */
class TransactionTest {
    /**
     * A fresh temporary file for each test, since JUnit builds a new instance per test method; its
     * path goes to host.py and to api.py, and stop deletes it.
     */
    private val journal = File.createTempFile("journal", ".jsonl")
    /**
     * Every Stub a test starts, including the one from the API test, so stop can close them all.
     */
    private val stubs = ArrayList<Stub>()
    /**
     * Original operation date passed to refunds, reversals and preauthorization follow-ups, read
     * from Clock when the test instance is built.
     */
    private val today: LocalDate = Clock.now().date

    /** Collects the callbacks of one operation; [result] completes with a TransactionResult or an Error. */
    class Listener(private val signature: ByteArray? = null) : Events.Transaction {
        /**
         * Typed Any because the same future receives either outcome; callers cast it, so an
         * outcome of the other type fails the test with a ClassCastException.
         */
        val result = CompletableFuture<Any>()
        /**
         * Holds both ordinary and DCC display texts in arrival order.
         */
        val messages = ArrayList<String>()
        var signatureRequest: TransactionRequestSignatureInformation? = null
        override fun onTransactionRequestSignature(transactionRequestSignatureInformation: TransactionRequestSignatureInformation) {
            signatureRequest = transactionRequestSignatureInformation
            // Answers from inside the callback with the constructor's bytes, which are null unless
            // a test supplies an image.
            PaymentPOS.returnTransactionRequestedSignature(signature)
        }
        override fun onTransactionComplete(result: TransactionResult) { this.result.complete(result) }
        override fun onTransactionError(error: Error) { result.complete(error) }
        override fun onTransactionDisplayMessage(message: String) { messages.add(message) }
        override fun onTransactionDisplayDCCMessage(message: String) { messages.add(message) }
    }

    /** Starts the stand-ins and initializes against the terminal; returns the terminal stand-in. */
    private fun start(vararg terminalArgs: String, hostRunning: Boolean = true, pinLimit: String = "5000") {
        // The host gets the journal path, an amount limit of 5000 and the given PIN limit: a 9999
        // sale exceeds the amount limit, and a 1234 sale exceeds a pinLimit of 1000.
        val host = Stub("host.py", "--journal", journal.path, "--limit", "5000", "--pin-limit", pinLimit).also { stubs.add(it) }
        val terminal = Stub("terminal.py", *terminalArgs).also { stubs.add(it) }
        // The API test later rewrites this serial, 12345678, to tell the connected terminal's
        // sales apart from another terminal's.
        SettingsManager.setValue(ConfigKey.DEVICE_SERIAL_NUMBER, "12345678")
        SettingsManager.setValue(ConfigKey.COMMERCE_NUMBER, "330012345")
        SettingsManager.setRawValue("DELCO_HOST_IP_1", "127.0.0.1")
        SettingsManager.setValue(ConfigKey.DELCO_HOST_PORT, host.port.toString())
        // The host is closed only after its port is stored, so the settings point at a loopback
        // port with nothing listening while initialization still succeeds against the terminal;
        // the unreachable-host test relies on this.
        if (!hostRunning) host.close()
        val done = CompletableFuture<Error?>()
        PaymentPOS.initialize(DeviceTcpip("127.0.0.1", terminal.port), object : Events.Initialization {
            override fun onInitializationComplete() { done.complete(null) }
            override fun onInitializationError(error: Error) { done.complete(error) }
        })
        // Initialization must report within 10 seconds, and a null error means
        // onInitializationComplete was called.
        assertEquals(null, done.get(10, TimeUnit.SECONDS))
        // Operations start only once the library reports READY.
        waitFor { PaymentPOS.libraryStatus == LibraryStatus.READY }
    }

    /** Runs [operation] with a new listener and waits for its outcome and for READY. */
    private fun run(listener: Listener = Listener(), operation: (Listener) -> Boolean): Any {
        // A false return means the call was refused up front, so no callback would ever arrive.
        assertTrue(operation(listener))
        // Waiting for READY after the outcome keeps the next operation from starting while the
        // library is still busy with this one.
        return listener.result.get(20, TimeUnit.SECONDS).also { waitFor { PaymentPOS.libraryStatus == LibraryStatus.READY } }
    }

    /**
     * Casts the outcome, so a sale that ends in an Error fails the calling test.
     */
    private fun sale(amount: Long) = run { PaymentPOS.sale(amount, it) } as TransactionResult

    /**
     * Extracts the type field of each journal line, with or without a space after the colon; a
     * line without that field throws on the !!.
     */
    private fun journalTypes() = journal.readLines().map { Regex("\"type\": ?\"(\\w+)\"").find(it)!!.groupValues[1] }

    @AfterEach
    fun stop() {
        // The library is terminated first, then each Stub is closed and the journal removed.
        PaymentPOS.terminate()
        stubs.forEach { it.close() }
        journal.delete()
        // Clears the donation settings that only the donation test sets, so later tests run
        // without them.
        listOf(ConfigKey.DONATIONS_ACTIVE, ConfigKey.DONATIONS_RULES, ConfigKey.DONATIONS_COMMERCE).forEach { SettingsManager.setValue(it, "") }
    }

    @Test
    fun `a sale is authorized at the host and completes with its result`() {
        start()
        val listener = Listener()
        val result = run(listener) { PaymentPOS.sale(1234, it) } as TransactionResult

        assertEquals(TransactionResultType.ACCEPTED, result.result)
        assertEquals(TransactionType.SALE, result.type)
        assertEquals(1234, result.amount)
        assertEquals("EUR", result.currency?.alpha)
        assertEquals("************0119", result.cardPAN)
        assertEquals("CLIENTE/PRUEBA", result.cardCardholderName)
        assertEquals(ReadingType.CHIP, result.readingType)
        assertEquals(TransactionValidationMethod.NO_PIN_NO_SIGNATURE, result.validationMethod)
        // Only the length of the authorization code is checked, since its value varies from sale
        // to sale.
        assertEquals(6, result.authorizationCode.length)
        // The journal must carry the operation number that the result reports.
        assertTrue(journal.readText().contains("\"operationNumber\": \"${result.operationNumber}\""))
        // Amounts are in cents, so 1234 is displayed as 12,34 EUR.
        assertTrue(listener.messages.contains("IMPORTE 12,34 EUR"))
    }

    @Test
    fun `a sale the host refuses ends denied with its code and text`() {
        start()
        // 9999 exceeds the limit of 5000 that start gives host.py, so the host answers with denial
        // code 116.
        val result = sale(9999)
        assertEquals(TransactionResultType.DENIED, result.result)
        assertEquals("116", result.deniedCode)
        assertEquals("AMOUNT OVER LIMIT", result.deniedDescription)
    }

    @Test
    fun `refund and reversal need the earlier operation`() {
        start()
        val sale = sale(1000)
        // A partial refund of 400 out of the 1000 sale, identified by that sale's operation
        // number, its authorization code and today's date.
        val refund = run { PaymentPOS.refund(400, sale.operationNumber, sale.authorizationCode, today, it) } as TransactionResult
        assertEquals(TransactionResultType.ACCEPTED, refund.result)
        val reversal = run { PaymentPOS.saleReversal(1000, sale.operationNumber, sale.authorizationCode, today, it) } as TransactionResult
        assertEquals(TransactionResultType.ACCEPTED, reversal.result)
        // An operation number the host never issued is denied with code 125.
        val unknown = run { PaymentPOS.refund(400, "0999", "123456", today, it) } as TransactionResult
        assertEquals(TransactionResultType.DENIED, unknown.result)
        assertEquals("125", unknown.deniedCode)
    }

    @Test
    fun `credit notes and preauthorizations reach the host with their own type`() {
        start()
        // A credit note is journaled with the type REFUND, which is why the expected list below
        // begins with it.
        assertEquals(TransactionResultType.ACCEPTED, (run { PaymentPOS.creditNote(500, it) } as TransactionResult).result)
        val pre = run { PaymentPOS.preauthorization(2000, it) } as TransactionResult
        val confirmed = run { PaymentPOS.confirmPreauthorization(2000, pre.operationNumber, pre.authorizationCode, today, it) } as TransactionResult
        val substituted = run { PaymentPOS.substitutePreauthorization(2500, pre.operationNumber, pre.authorizationCode, today, it) } as TransactionResult
        // The cancellation refers to the substituted preauthorization, not to the first one.
        val cancelled = run { PaymentPOS.cancelPreauthorization(2500, substituted.operationNumber, substituted.authorizationCode, today, it) } as TransactionResult
        listOf(pre, confirmed, substituted, cancelled).forEach { assertEquals(TransactionResultType.ACCEPTED, it.result) }
        // Five operations give five journal lines, in the order they were made.
        assertEquals(
            listOf("REFUND", "PREAUTHORIZATION", "PREAUTHORIZATION_CONFIRMATION", "PREAUTHORIZATION_SUBSTITUTION", "PREAUTHORIZATION_CANCELLATION"),
            journalTypes(),
        )
    }

    @Test
    fun `a signature the card asks for is requested and ends in the result`() {
        // With the --cvm value passed to terminal.py, the card asks for a signature, and the
        // listener answers with image.
        start("--cvm", "5E0300")
        val image = byteArrayOf(1, 2, 3)
        val listener = Listener(image)
        val result = run(listener) { PaymentPOS.sale(1234, it) } as TransactionResult
        assertEquals(TransactionValidationMethod.REQUEST_SIGNATURE, result.validationMethod)
        assertEquals(1234, listener.signatureRequest?.amount)
        // The bytes the listener hands back come through unchanged in the result.
        assertArrayEquals(image, result.signatureBitmap)
    }

    @Test
    fun `a contactless card the host wants with its PIN is tapped again and authorized`() {
        // With pinLimit 1000, this 1234 contactless sale is over the host's PIN limit.
        start("--entry", "contactless", pinLimit = "1000")
        val result = sale(1234)
        assertEquals(TransactionResultType.ACCEPTED, result.result)
        assertEquals(ReadingType.CONTACTLESS_CHIP, result.readingType)
        assertEquals(TransactionValidationMethod.WITH_PIN_SIGNATURE_NOT_NECESSARY, result.validationMethod)
        // The first host request is journaled with denied code 0196; the second SALE is the one
        // made after the card is tapped again with its PIN.
        assertTrue(journal.readLines().first().contains("\"deniedCode\": \"0196\""))
        assertEquals(listOf("SALE", "SALE"), journalTypes())
    }

    @Test
    fun `a card decline after the host approval reverses the sale`() {
        // With --refuse, the terminal declines the card after the host has approved the sale.
        start("--refuse")
        val result = sale(1234)
        assertEquals(TransactionResultType.DENIED, result.result)
        assertEquals("AAC", result.deniedCode)
        // The approved sale is followed by a reversal at the host.
        assertEquals(listOf("SALE", "REVERSAL"), journalTypes())
    }

    @Test
    fun `a donation the cardholder accepts is made after the sale`() {
        SettingsManager.setValue(ConfigKey.DONATIONS_ACTIVE, "1")
        SettingsManager.setValue(ConfigKey.DONATIONS_RULES, "100:100:R")
        SettingsManager.setValue(ConfigKey.DONATIONS_COMMERCE, "330099999")
        start()
        // The DONATION_REQUEST extra asks for the donation together with the sale.
        val result = run { PaymentPOS.sale(1234, it, hashMapOf("DONATION_REQUEST" to "YES")) } as TransactionResult
        assertEquals(TransactionResultType.ACCEPTED, result.result)
        assertNotNull(result.donationResult)
        val donation = result.donationResult!!
        assertEquals(TransactionResultType.ACCEPTED, donation.result)
        // Under the rules 100:100:R, a 1234 sale yields a donation of 66.
        assertEquals(66, donation.amount)
    }

    @Test
    fun `the web API lists the sales of the commerce and of the connected terminal`() {
        start()
        // api.py reads the same journal the host writes, so its lists reflect the sales made
        // below.
        val api = Stub("api.py", "--journal", journal.path).also { stubs.add(it) }
        SettingsManager.setValue(ConfigKey.API_URL, "http://127.0.0.1:${api.port}/")
        SettingsManager.setValue(ConfigKey.API_TOKEN, "")
        val first = sale(1234)
        val second = sale(2500)
        // Copies the first sale with serial 12345678 replaced by 99999999, giving a sale of the
        // same commerce from another terminal.
        val other = journal.readLines().first().replace("\"12345678\"", "\"99999999\"")
        journal.appendText(other + "\n")
        val now = Clock.now()

        val commerce = PaymentPOS.getCommerceTransactionsList(now)!!.transactions!!
        // The commerce list holds both sales plus the copied one, in journal order.
        assertEquals(listOf(1234L, 2500L, 1234L), commerce.map { it.amount })
        assertEquals(listOf(first.authorizationCode, second.authorizationCode), commerce.take(2).map { it.authorizationCode })
        // The device list holds only the two sales whose serial matches the connected terminal.
        assertEquals(2, PaymentPOS.getDeviceTransactionsList(now)!!.transactions!!.size)
        // A date earlier than every journaled sale yields an empty list.
        val before = LocalDateTime(2000, 1, 1, 0, 0)
        assertEquals(0, PaymentPOS.getCommerceTransactionsList(before)!!.transactions!!.size)
    }

    @Test
    fun `invalid input is refused and an unreachable host ends in an error`() {
        // The host is closed and the terminal is reachable, so initialization passes but
        // authorization cannot.
        start(hostRunning = false)
        // Each refused call returns false at once, so these listeners are never awaited.
        assertFalse(PaymentPOS.sale(0, Listener()))
        assertFalse(PaymentPOS.refund(100, "42", "123456", today, Listener()))
        assertFalse(PaymentPOS.refund(100, "0042", "!", today, Listener()))
        // A sale that is accepted but cannot reach the host completes with Error code 6.
        assertEquals(6, (run { PaymentPOS.sale(1234, it) } as Error).code)
    }
}
