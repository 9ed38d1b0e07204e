/*
 * Runs initialize, cardRead and terminate through PaymentPOS against terminal.py, started through
 * Stub with flags that pick its behaviour. Callbacks complete CompletableFutures, which the test
 * thread waits on with timeouts. After each callback, the helpers wait until the status leaves
 * WORKING, so the next call meets a settled library. BeforeEach stores the serial and commerce
 * numbers and a host address; AfterEach terminates the library and closes every stub started in
 * the test.
 */
package com.lanranex.module.paymentpos

import com.lanranex.module.paymentpos.internal.events.SettingsManager
import com.lanranex.module.paymentpos.internal.model.ConfigKey
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Initialize, card read and terminate through PaymentPOS against the terminal stand-in. */
class TerminalTest {
    /**
     * Every stub started during a test, all closed in stop.
     */
    private val stubs = ArrayList<Stub>()

    private fun terminal(vararg args: String) = Stub("terminal.py", *args).also { stubs.add(it) }

    /** Completes with null on success, with the error otherwise. */
    private class Initialization : Events.Initialization {
        /**
         * Lets the test thread wait for whichever initialization callback fires.
         */
        val result = CompletableFuture<Error?>()
        override fun onInitializationComplete() { result.complete(null) }
        override fun onInitializationError(error: Error) { result.complete(error) }
    }

    private class CardRead : Events.CardRead {
        val messages = ArrayList<String>()
        /**
         * Typed Any because it completes with either CardReadData or Error.
         */
        val result = CompletableFuture<Any>()
        override fun onCardReadDisplayMessage(message: String) { messages.add(message) }
        override fun onCardReadComplete(data: CardReadData) { result.complete(data) }
        override fun onCardReadError(error: Error) { result.complete(error) }
    }

    /**
     * Requires initialize to accept the call, waits up to seconds for the callback, then waits
     * until the status is no longer WORKING.
     */
    private fun initialize(device: Device, extra: HashMap<String, String>? = null, seconds: Long = 10): Error? {
        val listener = Initialization()
        assertTrue(PaymentPOS.initialize(device, listener, extra))
        return listener.result.get(seconds, TimeUnit.SECONDS).also {
            waitFor { PaymentPOS.libraryStatus != LibraryStatus.WORKING }
        }
    }

    @BeforeEach
    fun configure() {
        // The stored serial is the one information reports after a default stub initializes; the
        // refused-terminal test runs a stub with a different serial.
        SettingsManager.setValue(ConfigKey.DEVICE_SERIAL_NUMBER, "12345678")
        SettingsManager.setValue(ConfigKey.COMMERCE_NUMBER, "330012345")
        SettingsManager.setRawValue("DELCO_HOST_IP_1", "127.0.0.1")
    }

    @AfterEach
    fun stop() {
        // Terminate is called only once any running job has left WORKING.
        waitFor { PaymentPOS.libraryStatus != LibraryStatus.WORKING }
        PaymentPOS.terminate()
        stubs.forEach { it.close() }
    }

    @Test
    fun `initialize over TCP identifies the terminal, and terminate lets initialize run again`() {
        val stub = terminal()
        assertEquals(null, initialize(DeviceTcpip("127.0.0.1", stub.port)))

        val information = PaymentPOS.getInformation()
        assertEquals(LibraryStatus.READY, information.libraryStatus)
        assertEquals("12345678", information.deviceSerialNumber)
        assertEquals("PAX", information.deviceManufacturerName)
        assertEquals("A920Pro", information.deviceModelName)
        assertEquals("PUPSTUB", information.deviceSoftwareName)
        // While a device is initialized, setEnvironment returns false.
        assertFalse(PaymentPOS.setEnvironment(Environment.TEST))

        assertTrue(PaymentPOS.terminate())
        assertEquals(LibraryStatus.UNINITIALIZED, PaymentPOS.libraryStatus)
        // After terminate, the same stub can be initialized again.
        assertEquals(null, initialize(DeviceTcpip("127.0.0.1", stub.port)))
    }

    @Test
    fun `initialize over a serial port completes`() {
        val stub = terminal("--pty")
        // --pty makes the script print its PTY line, so pty is set here.
        assertEquals(null, initialize(DeviceSerial(stub.pty!!)))
        assertEquals(DeviceType.SERIAL, PaymentPOS.getInformation().deviceType)
    }

    @Test
    fun `a different terminal is refused when device changes are not allowed`() {
        val stub = terminal("--serial", "87654321")
        val error = initialize(DeviceTcpip("127.0.0.1", stub.port), hashMapOf("DEVICE_CHANGE_VALIDATION_TYPE" to "NOT_ALLOW_DEVICE_CHANGE"))
        // Code 3 reports the different serial, and the status stays UNINITIALIZED.
        assertEquals(3, error?.code)
        assertEquals(LibraryStatus.UNINITIALIZED, PaymentPOS.libraryStatus)
    }

    @Test
    fun `a silent terminal and an unreachable one end in initialization errors`() {
        // Nothing listens on loopback port 9, which gives code 1. A silent stub accepts the
        // connection but never answers, which gives code 2 after a longer 20-second wait.
        assertEquals(1, initialize(DeviceTcpip("127.0.0.1", 9))?.code)
        val stub = terminal("--silent")
        assertEquals(2, initialize(DeviceTcpip("127.0.0.1", stub.port), seconds = 20)?.code)
    }

    @Test
    fun `cardRead returns the card's BIN, tracks and reading type, and refuses a second call meanwhile`() {
        val stub = terminal()
        initialize(DeviceTcpip("127.0.0.1", stub.port))
        val read = CardRead()
        assertTrue(PaymentPOS.cardRead(read))
        // A second cardRead while the first is running returns false.
        assertFalse(PaymentPOS.cardRead(CardRead()))

        val data = read.result.get(10, TimeUnit.SECONDS) as CardReadData
        assertEquals(ReadingType.CHIP, data.readingType)
        // The BIN is the first six digits of the card number read from the tracks.
        assertEquals("476173", data.cardBIN)
        assertEquals("0201", data.serviceCode)
        assertEquals("B4761739001010119^CLIENTE/PRUEBA^28122011000000000000", data.track1)
        assertEquals("4761739001010119D28122011000000000", data.track2)
        assertFalse(data.isExpiredCard)
        // Exactly one display message must reach the listener.
        assertEquals(listOf("INSERTE TARJETA"), read.messages)
    }

    @Test
    fun `a cancelled card read ends in the error callback`() {
        val stub = terminal("--cancel")
        initialize(DeviceTcpip("127.0.0.1", stub.port))
        val read = CardRead()
        assertTrue(PaymentPOS.cardRead(read))
        // With --cancel, the read ends through onCardReadError with code 5, after which the status
        // goes back to READY.
        assertEquals(5, (read.result.get(10, TimeUnit.SECONDS) as Error).code)
        waitFor { PaymentPOS.libraryStatus == LibraryStatus.READY }
    }
}
