/*
 * Checks that initialize fetches the commerce parameters from a parameter server, stores them and
 * passes EMV parameters on to the terminal. Before each test, terminal.py is started through Stub.
 * server() starts update.py, switches to the REAL environment, resets the configuration and points
 * the update host settings at that new Stub. initialize runs PaymentPOS.initialize and returns its
 * error, or null on success. After each test, the library is terminated, every Stub closed and the
 * configuration reset.
 */
package com.lanranex.module.paymentpos

import com.lanranex.module.paymentpos.internal.events.SettingsManager
import com.lanranex.module.paymentpos.internal.model.ConfigKey
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The parameter download of initialize, against the terminal and parameter server stand-ins. */
class UpdateTest {
    /**
     * The device-change test replaces it with an unconfigured terminal, which is why it is
     * lateinit and var.
     */
    private lateinit var terminal: Stub
    private val stubs = ArrayList<Stub>()

    /**
     * Returns null on success; it waits for the status to leave WORKING rather than for READY,
     * because failed initializations are awaited too.
     */
    private fun initialize(extra: HashMap<String, String>? = null): Error? {
        val result = CompletableFuture<Error?>()
        PaymentPOS.initialize(DeviceTcpip("127.0.0.1", terminal.port), object : Events.Initialization {
            override fun onInitializationComplete() { result.complete(null) }
            override fun onInitializationError(error: Error) { result.complete(error) }
        }, extra)
        return result.get(20, TimeUnit.SECONDS).also { waitFor { PaymentPOS.libraryStatus != LibraryStatus.WORKING } }
    }

    /** A new, unconfigured library whose parameter server is [server] on loopback. */
    private fun server(vararg args: String): Stub {
        // The first test expects this 7000 to end up in DELCO_HOST_PORT after the download.
        val server = Stub("update.py", "--delco-port", "7000", *args).also { stubs.add(it) }
        PaymentPOS.setEnvironment(Environment.REAL)
        // Each call resets the configuration, so the test with three servers gets a fresh one for
        // every attempt.
        PaymentPOS.resetConfiguration()
        SettingsManager.setRawValue("UPDATE_HOST_IP_1", "127.0.0.1")
        // Only the first update host is filled in; the other two are cleared.
        SettingsManager.setRawValue("UPDATE_HOST_IP_2", "")
        SettingsManager.setRawValue("UPDATE_HOST_IP_3", "")
        SettingsManager.setValue(ConfigKey.UPDATE_HOST_PORT, server.port.toString())
        return server
    }

    /** The package of stubs/data with no port for the parameter server in its CONFIG.INI. */
    private fun packageWithoutUpdatePort(): String {
        // Works on a copy, so stubs/data itself stays untouched.
        val dir = File(Stub.projectDir, "target/test-work/package").apply { mkdirs() }
        File(Stub.projectDir, "stubs/data").copyRecursively(dir, overwrite = true)
        File(dir, "CONFIG.INI").apply {
            // Reading and writing as ISO-8859-1 keeps every byte of the file except the removed
            // line, which is matched only when it ends in a bare newline.
            writeText(readText(Charsets.ISO_8859_1).replace("Dispext_Puerto={UPDATE_PORT}\n", ""), Charsets.ISO_8859_1)
        }
        return dir.path
    }

    @BeforeEach
    fun start() {
        terminal = Stub("terminal.py").also { stubs.add(it) }
    }

    @AfterEach
    fun stop() {
        PaymentPOS.terminate()
        stubs.forEach { it.close() }
        PaymentPOS.resetConfiguration()
    }

    @Test
    fun `an unconfigured library downloads the zipped commerce once and sends the EMV parameters to the terminal`() {
        val server = server("--zip")
        assertEquals(null, initialize())

        val information = PaymentPOS.getInformation()
        assertEquals("COMERCIO DE PRUEBAS", information.commerceName)
        assertEquals("Calle Mayor 12", information.commerceAddress)
        assertEquals("330012345", information.commerceNumber)
        assertEquals("EUR", information.commerceCurrency?.alpha)
        assertEquals("7000", SettingsManager.getValue(ConfigKey.DELCO_HOST_PORT))
        assertTrue(File(Stub.projectDir, "target/test-work/terminal.py.log").readText().contains("<= 4002"))

        PaymentPOS.terminate()
        server.close()
        // With the server closed, a second initialize still succeeds, so the download is not
        // repeated.
        assertEquals(null, initialize())
    }

    @Test
    fun `a changed terminal where changes are allowed, and one without parameters, download again`() {
        server("--data", packageWithoutUpdatePort())
        // A serial number and a commerce number that differ from those in the package.
        SettingsManager.setValue(ConfigKey.DEVICE_SERIAL_NUMBER, "11111111")
        SettingsManager.setValue(ConfigKey.COMMERCE_NUMBER, "1")
        SettingsManager.setRawValue("DELCO_HOST_IP_1", "127.0.0.1")
        // ALLOW_DEVICE_CHANGE lets initialization accept the terminal and replace the stored
        // serial with 12345678.
        assertEquals(null, initialize(hashMapOf("DEVICE_CHANGE_VALIDATION_TYPE" to "ALLOW_DEVICE_CHANGE")))
        assertEquals("12345678", SettingsManager.getValue(ConfigKey.DEVICE_SERIAL_NUMBER))
        assertEquals("330012345", PaymentPOS.getInformation().commerceNumber)

        PaymentPOS.terminate()
        SettingsManager.setValue(ConfigKey.COMMERCE_NUMBER, "1")
        terminal.close()
        // The stored commerce number was reset and this terminal is started with --unconfigured,
        // and initialize must then download once more.
        terminal = Stub("terminal.py", "--unconfigured").also { stubs.add(it) }
        assertEquals(null, initialize())
        assertEquals("330012345", PaymentPOS.getInformation().commerceNumber)
    }

    @Test
    fun `a locked terminal, a wrong hash and a dead server fail the initialization`() {
        server("--lock", "12345678")
        // A server locked to serial 12345678, one sending a corrupted CONFIG.INI, and a closed
        // server each end in Error code 4.
        assertEquals(4, initialize()?.code)
        server("--corrupt", "CONFIG.INI")
        assertEquals(4, initialize()?.code)
        // Started and closed at once, so its port has nothing listening.
        server().close()
        assertEquals(4, initialize()?.code)
        // None of the three failed attempts stores a commerce number.
        assertEquals("", SettingsManager.getValue(ConfigKey.COMMERCE_NUMBER))
    }
}
