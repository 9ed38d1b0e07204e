/*
 * Checks the PaymentPOS calls that work with no terminal connected, against the process-wide state
 * held by PaymentPOS, SettingsManager and CertificationMode. That state lasts from one test to the
 * next, so each test changes it freely and the AfterEach hook puts it back in a fixed order. The
 * log test registers a handler and polls with waitFor, because lines can reach the handler after
 * the triggering call has returned. Currency formatting is checked on its own, with no settings
 * involved.
 */
package com.lanranex.module.paymentpos

import com.lanranex.module.paymentpos.internal.defaults.CertificationMode
import com.lanranex.module.paymentpos.internal.events.SettingsManager
import com.lanranex.module.paymentpos.internal.model.ConfigKey
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The jobs that need no terminal: environment, configuration, version, status, information, log. */
class ConfigurationTest {
    /**
     * Runs after every test. The log handler is removed first, so the restoring calls below log to
     * no one. Certification mode then goes back to false and the environment to REAL.
     * resetConfiguration runs last, so the defaults it restores are those of REAL.
     */
    @AfterEach
    fun restore() {
        PaymentPOS.removeLogEventHandler()
        PaymentPOS.setExtraConfiguration("CERTIFICATION_MODE", "false")
        PaymentPOS.setEnvironment(Environment.REAL)
        PaymentPOS.resetConfiguration()
    }

    @Test
    fun `setEnvironment applies the defaults of the environment and refuses an unknown name`() {
        // The Environment overload returns true and applies that environment's API_URL at once,
        // which is read here straight from SettingsManager.
        assertTrue(PaymentPOS.setEnvironment(Environment.TEST))
        assertEquals("TEST", PaymentPOS.getInformation().environment)
        assertEquals("https://cert.pos-gateway.example/api/", SettingsManager.getValue(ConfigKey.API_URL))

        // The String overload accepts the name of an Environment constant. "STAGING" matches none,
        // so the call returns false and the environment stays DEVELOPMENT.
        assertTrue(PaymentPOS.setEnvironment("DEVELOPMENT"))
        assertEquals("DEVELOPMENT", PaymentPOS.getInformation().environment)

        assertFalse(PaymentPOS.setEnvironment("STAGING"))
        assertEquals("DEVELOPMENT", PaymentPOS.getInformation().environment)
    }

    @Test
    fun `resetConfiguration restores the defaults of the current environment`() {
        PaymentPOS.setEnvironment(Environment.DEVELOPMENT)
        // These values are written straight into SettingsManager, to show that resetConfiguration
        // overwrites them: API_URL goes back to DEVELOPMENT's default and COMMERCE_NAME to an
        // empty string.
        SettingsManager.setValue(ConfigKey.API_URL, "http://127.0.0.1:1/")
        SettingsManager.setValue(ConfigKey.COMMERCE_NAME, "SHOP")

        PaymentPOS.resetConfiguration()

        assertEquals("DEVELOPMENT", PaymentPOS.getInformation().environment)
        assertEquals("http://dev.pos-gateway.example/api/", SettingsManager.getValue(ConfigKey.API_URL))
        assertEquals("", SettingsManager.getValue(ConfigKey.COMMERCE_NAME))
    }

    @Test
    fun `setExtraConfiguration sets certification mode only for 1 or true`() {
        // Only the exact strings "true" and "1" turn the mode on. The match is case-sensitive, so
        // "TRUE" turns it off again rather than leaving it as it was.
        PaymentPOS.setExtraConfiguration("CERTIFICATION_MODE", "true")
        assertTrue(CertificationMode.isCertificationMode)
        PaymentPOS.setExtraConfiguration("CERTIFICATION_MODE", "TRUE")
        assertFalse(CertificationMode.isCertificationMode)
        PaymentPOS.setExtraConfiguration("CERTIFICATION_MODE", "1")
        assertTrue(CertificationMode.isCertificationMode)
    }

    @Test
    fun `version and status are readable before initialize`() {
        // Version and status are plain reads, available while the status is still UNINITIALIZED.
        assertEquals("1.0.0", PaymentPOS.libraryVersion)
        assertEquals(LibraryStatus.UNINITIALIZED, PaymentPOS.libraryStatus)
    }

    @Test
    fun `getInformation before initialize shows the commerce from the settings and no device`() {
        SettingsManager.setValue(ConfigKey.COMMERCE_NAME, "COMERCIO UNO")
        SettingsManager.setValue(ConfigKey.COMMERCE_ADDRESS, "CALLE MAYOR 1")
        SettingsManager.setValue(ConfigKey.COMMERCE_NUMBER, "123456789")
        // The currency is stored as its numeric code; getInformation turns 826 into a Currency
        // whose alphabetic code is GBP.
        SettingsManager.setValue(ConfigKey.COMMERCE_CURRENCY, "826")

        val information = PaymentPOS.getInformation()

        assertEquals(LibraryStatus.UNINITIALIZED, information.libraryStatus)
        assertEquals("REAL", information.environment)
        assertEquals("COMERCIO UNO", information.commerceName)
        assertEquals("CALLE MAYOR 1", information.commerceAddress)
        assertEquals("123456789", information.commerceNumber)
        assertEquals("GBP", information.commerceCurrency?.alpha)
        assertEquals(826, information.commerceCurrency?.code)
        // With no device initialized, the device fields come back null rather than empty.
        assertNull(information.deviceSerialNumber)
        assertNull(information.deviceType)
    }

    @Test
    fun `log lines reach the handler and stop after its removal`() {
        // A thread-safe list, because the handler may add lines from another thread while the test
        // reads them.
        val lines = CopyOnWriteArrayList<String>()
        PaymentPOS.addLogEventHandler(object : Events.Log {
            override fun onNewMessageLogged(level: LogLevel, message: String) {
                lines.add("$level $message")
            }
        })
        PaymentPOS.setEnvironment(Environment.TEST)
        // waitFor polls every 20 ms for up to 5 seconds, since the info line may arrive after
        // setEnvironment has returned.
        waitFor { lines.any { it == "Info Setting environment to TEST" } }

        PaymentPOS.removeLogEventHandler()
        // The count is taken after removal; the DEVELOPMENT switch must add no line during the 300
        // ms pause.
        val count = lines.size
        PaymentPOS.setEnvironment(Environment.DEVELOPMENT)
        Thread.sleep(300)
        assertEquals(count, lines.size)
    }

    @Test
    fun `getFormattedAmount writes the decimals with a comma and the alphabetic code`() {
        val euro = Currency("EUR", 978, "€", 2, "Euro")
        // Amounts are in minor units and this currency has 2 decimals, so 123456 prints as 1234,56
        // and 5 as 0,05. Passing false as the second argument drops the alphabetic code.
        assertEquals("1234,56 EUR", euro.getFormattedAmount(123456))
        assertEquals("0,05 EUR", euro.getFormattedAmount(5))
        assertEquals("0,05", euro.getFormattedAmount(5, false))
    }
}
