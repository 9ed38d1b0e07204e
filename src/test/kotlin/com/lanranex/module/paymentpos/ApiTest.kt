/*
 * Checks ApiClient.fetchTransactionList and TransactionListMapper against a stub web API started
 * through Stub with a JSON Lines journal. Each test starts the stub with its own arguments; start
 * points API_URL at the stub's port and clears the token. restore resets the log handler, the
 * configuration, the token and the journal after each test.
 */
package com.lanranex.module.paymentpos

import com.lanranex.module.paymentpos.internal.api.ApiClient
import com.lanranex.module.paymentpos.internal.events.SettingsManager
import com.lanranex.module.paymentpos.internal.mapper.TransactionListMapper
import com.lanranex.module.paymentpos.internal.model.ConfigKey
import com.lanranex.module.paymentpos.internal.transaction.TcpipDeviceConfig
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDateTime
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Transaction lists from the web API (stubs/api.py), the device token and its renewal. */
class ApiTest {
    /**
     * Three sales are written, two for SERIAL01 and one for SERIAL02. JUnit creates a new instance
     * for each test, so each test writes a fresh file.
     */
    private val journal = File("api-journal.jsonl").apply {
        writeText(
            operation("SERIAL01", "2026-12-17T10:00:00", 1250, "0001") +
                operation("SERIAL02", "2026-12-17T11:30:00", 800, "0002") +
                operation("SERIAL01", "2026-12-18T09:15:00", 4000, "0003")
        )
    }

    /** A terminal as initialize fills it: serial SERIAL01, manufacturer, model and software. */
    private val device = TcpipDeviceConfig("pinpad", "127.0.0.1", 1).apply {
        serialNumber = "SERIAL01"
        manufacturerCode = "PX"
        manufacturerName = "PAX"
        modelCode = "A920"
        modelName = "A920 PRO"
        softwareName = "PUPAPP"
        softwareVersion = "2.1.0"
        enabled = true
    }

    /**
     * Each record is one JSON object followed by a newline; only the serial, date, amount and
     * operation number vary.
     */
    private fun operation(serial: String, datetime: String, amount: Long, number: String) =
        """{"result":"ACCEPTED","type":"SALE","readingType":"CHIP","merchantCode":"123456789",""" +
            """"commerceName":"COMERCIO UNO","commerceNumber":"00000001","serialNumber":"$serial",""" +
            """"datetime":"$datetime","cardPAN":"************0119","amount":$amount,"currency":{"alpha":"EUR",""" +
            """"code":978,"symbol":"€","fractionDigits":2,"description":"Euro"},"authorizationCode":"A1B2C3",""" +
            """"operationNumber":"$number","deniedCode":null,"deniedDescription":null,"originalOperation":""}""" + "\n"

    /**
     * The token is cleared so that the first call in each test starts without one.
     */
    private fun start(vararg args: String) = Stub("api.py", "--journal", journal.absolutePath, *args).also {
        SettingsManager.setValue(ConfigKey.API_URL, "http://127.0.0.1:${it.port}/")
        SettingsManager.setValue(ConfigKey.API_TOKEN, "")
    }

    /**
     * A null answer from the client stays null; any other answer is mapped to TransactionListInfo.
     */
    private fun list(maxDate: LocalDateTime?, onlyThisDevice: Boolean) = runBlocking {
        ApiClient.fetchTransactionList(device, maxDate, onlyThisDevice)
    }?.let { TransactionListMapper.toTransactionList(it) }

    @AfterEach
    fun restore() {
        PaymentPOS.removeLogEventHandler()
        PaymentPOS.resetConfiguration()
        SettingsManager.setValue(ConfigKey.API_TOKEN, "")
        journal.delete()
    }

    @Test
    fun `an expired token registers the device again`() {
        // With a two-second lifetime and a three-second sleep, the second call needs a new token.
        // With onlyThisDevice false it sees all three records.
        start("--ttl", "2").use {
            list(null, false)!!
            val first = SettingsManager.getValue(ConfigKey.API_TOKEN)
            Thread.sleep(3000)
            assertEquals(3, list(null, false)!!.transactions!!.size)
            assertNotEquals(first, SettingsManager.getValue(ConfigKey.API_TOKEN))
        }
    }

    @Test
    fun `a token that comes back already expired fails the call after one registration`() {
        // The stub issues a token that has already expired. The preemptive ten-second limit fails
        // the test if the client keeps registering instead of returning null.
        start("--ttl", "-60").use {
            assertTimeoutPreemptively(Duration.ofSeconds(10)) { assertNull(list(null, false)) }
        }
    }

    @Test
    fun `with the web API stopped the call returns null promptly and logs the error`() {
        val lines = CopyOnWriteArrayList<String>()
        PaymentPOS.addLogEventHandler(object : Events.Log {
            override fun onNewMessageLogged(level: LogLevel, message: String) {
                lines.add("$level $message")
            }
        })
        // Closing the stub at once leaves API_URL pointing at a port where nothing listens.
        start().close()

        val started = System.currentTimeMillis()
        assertNull(list(null, true))
        // The call must return within five seconds; the error log line is then checked through
        // waitFor.
        assertTrue(System.currentTimeMillis() - started < 5000)
        waitFor { lines.any { it.startsWith("Error API Exception") } }
    }
}
