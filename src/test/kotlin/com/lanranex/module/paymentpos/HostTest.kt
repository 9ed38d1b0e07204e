/*
 * Drives the authorization host link end to end against host.py, which Stub starts on a loopback
 * port. Before each test, that port is imported into SettingsManager inside a CONFIG.INI
 * parameters archive. Each test builds a TransactionRequest, lets TransactionMessageBuilder
 * exchange it with the host using a fixed terminal answer and session, then maps the outcome
 * through PaymentMapper and the public result mappers. The host writes the operations it handles
 * to a JSON-lines journal, which the tests read to confirm what reached it. AfterEach stops the
 * host, deletes the journal and restores the environment settings.
 */
package com.lanranex.module.paymentpos

import com.lanranex.module.paymentpos.internal.codec.PosMessage
import com.lanranex.module.paymentpos.internal.defaults.TerminalSync
import com.lanranex.module.paymentpos.internal.emv.PaymentMapper
import com.lanranex.module.paymentpos.internal.emv.TransactionMessageBuilder
import com.lanranex.module.paymentpos.internal.events.SettingsManager
import com.lanranex.module.paymentpos.internal.mapper.SignatureInformationMapper
import com.lanranex.module.paymentpos.internal.mapper.TransactionResultMapper
import com.lanranex.module.paymentpos.internal.message.HostLink
import com.lanranex.module.paymentpos.internal.message.MessageEncoder
import com.lanranex.module.paymentpos.internal.message.RecordParser
import com.lanranex.module.paymentpos.internal.messages.ResponseMessage
import com.lanranex.module.paymentpos.internal.model.EntryMode
import com.lanranex.module.paymentpos.internal.model.RequestKey
import com.lanranex.module.paymentpos.internal.records.ShortResponse
import com.lanranex.module.paymentpos.internal.request.BaseRequest
import com.lanranex.module.paymentpos.internal.transaction.TcpipDeviceConfig
import com.lanranex.module.paymentpos.internal.transaction.TransactionRequest
import com.lanranex.module.paymentpos.internal.update.DisplayConfig
import com.lanranex.module.paymentpos.internal.update.UpdateFile
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The authorization host link against stubs/host.py, as the engine will call it. */
class HostTest {
    /**
     * Created once per test instance; under JUnit's default per-method lifecycle, each test gets
     * its own journal file.
     */
    private val journal = File.createTempFile("host-journal", ".jsonl")
    private lateinit var host: Stub
    /**
     * This serial number is the one the accepted result reports as its serialNumber.
     */
    private val session = TcpipDeviceConfig("T1", "127.0.0.1", 1).apply { serialNumber = "T0012345" }

    /** A 2010 answer of the terminal: confirmation key CONFKEY1, protocol 1.8.4, no fields. */
    private val terminal = ResponseMessage(
        ("HEADER00001" + "00000001" + "001000002" + "0100" + "0000" + "CONFKEY1" + "1234" + "184" + "00\u0003")
            .toByteArray(Charsets.ISO_8859_1),
    )

    @BeforeEach
    fun start() {
        // The --limit value is what makes the 99999 sale below come back denied with code 116,
        // while the 1234 and 500 sales are approved.
        host = Stub("host.py", "--journal", journal.path, "--limit", "50000")
        // The port is known only once Stub's constructor has read the script's LISTENING line, so
        // the INI text has to be built here rather than as a field.
        val port = host.port
        // The host's address comes as the downloaded CONFIG.INI brings it.
        val ini = "[COMERCIO]\nNumComercio=330012345\nMoneda=978\n[IPHOST]\nDispext_Ip1=127.0.0.1\nDispext_Puerto=$port\n"
        // The declared size is the text length, and all the data is appended in one call; for this
        // ASCII text, characters and bytes count the same.
        val file = UpdateFile("CONFIG.INI", ini.length, "").apply { appendData(ini.toByteArray(), ini.length) }
        // Importing a PARAMETERS entry loads the commerce number, currency 978 and host address
        // into SettingsManager, where the builder finds the host.
        SettingsManager.importArchive(DisplayConfig(DisplayConfig.EntryType.PARAMETERS, 1).apply { addFile(file) })
    }

    @AfterEach
    fun stop() {
        // The host is stopped before its journal is deleted.
        host.close()
        journal.delete()
        // Removes the imported parameters, so later tests do not inherit this port or commerce
        // number.
        SettingsManager.restoreEnvironment()
    }

    /**
     * Builds the request map from the enum names and text values, with extras overwriting or
     * adding keys. It marks the entry mode as magstripe, then runs the suspending card payment
     * with runBlocking. The built transaction is stored on the request, where the result mappers
     * read it.
     */
    private fun pay(type: String, amount: Long, vararg extra: Pair<RequestKey, String>): TransactionRequest {
        val map = hashMapOf(RequestKey.TRANSACTION_TYPE.name to type, RequestKey.AMOUNT.name to amount.toString())
        extra.forEach { map[it.first.name] = it.second }
        val request = TransactionRequest(map).apply { state = EntryMode.MAGSTRIPE }
        request.transaction = runBlocking { TransactionMessageBuilder.buildCardPayment(request, session, terminal) }
        return request
    }

    /**
     * The receipt built from the request and session is turned into the public TransactionResult.
     */
    private fun result(request: TransactionRequest) =
        TransactionResultMapper.toResult(PaymentMapper.buildReceipt(request, session))

    @Test
    fun `an accepted sale lands in the transaction and the public result`() {
        val request = pay("SALE", 1234, RequestKey.CUSTOMER_REFERENCE to "REF-1")
        assertTrue(request.transaction.approved)
        // Currency 978 comes from the Moneda entry of the imported INI.
        assertEquals("978", request.transaction.cardInfo.transaction.currency)
        val result = result(request)
        assertEquals(TransactionResultType.ACCEPTED, result.result)
        assertEquals(1234L, result.amount)
        // Only the lengths are checked, since the host picks the actual numbers.
        assertEquals(4, result.operationNumber.length)
        assertEquals(6, result.authorizationCode.length)
        assertEquals("00", result.arcCode)
        assertEquals("REF-1", result.reference)
        // The commerce number comes from NumComercio in the INI; the serial comes from the
        // session.
        assertEquals("330012345", result.commerceNumber)
        assertEquals("T0012345", result.serialNumber)
        assertNull(result.deniedCode)
        // The signature summary turns the stored 978 into a Currency whose alphabetic code is EUR.
        val signature = SignatureInformationMapper.toSignatureInformation(PaymentMapper.buildSummary(request, session))
        assertEquals("EUR", signature.currency?.alpha)
        assertEquals(1234L, signature.amount)
        // The search expects the host's JSON layout, with a space after the colon and the
        // operation number quoted as a string.
        assertTrue(journal.readText().contains("\"operationNumber\": \"${result.operationNumber}\""))
    }

    @Test
    fun `a denied sale carries the code and text, refunds need the earlier operation`() {
        val denied = result(pay("SALE", 99999))
        assertEquals(TransactionResultType.DENIED, denied.result)
        assertEquals("116", denied.deniedCode)
        assertEquals("AMOUNT OVER LIMIT", denied.deniedDescription)

        val sale = result(pay("SALE", 500))
        // A refund must name the earlier sale's operation number and authorization code, plus a
        // six-digit transaction date.
        val refund = pay("REFUND", 500, RequestKey.OPERATION_NUMBER to sale.operationNumber,
            RequestKey.AUTHORIZATION_CODE to sale.authorizationCode, RequestKey.TRANSACTION_DATE to "171226")
        assertTrue(refund.transaction.approved)
        // An operation number the host never issued is denied with code 125.
        val unknown = result(pay("REFUND", 500, RequestKey.OPERATION_NUMBER to "9998", RequestKey.AUTHORIZATION_CODE to "123456"))
        assertEquals("125", unknown.deniedCode)
    }

    @Test
    fun `an accepted reversal asks for the sync confirmation, which advances the sequence`() = runBlocking {
        val sale = pay("SALE", 700).transaction
        val before = TerminalSync.sequence
        TransactionMessageBuilder.buildReversal(sale, session, terminal)
        // The sequence wraps: n becomes n % 999999 + 1, so 41 goes to 42 and 999999 goes back to
        // 1.
        assertEquals(before % 999999 + 1, TerminalSync.sequence)
        // Only the last journal line is checked, since the reversal is the latest operation sent.
        assertTrue(journal.readLines().last().contains("\"REVERSAL\""))
    }

    @Test
    fun `frames round trip through LZW and a bad CRC is refused`() {
        val text = "AMOUNT OVER LIMIT ".repeat(5)
        val encoder = MessageEncoder()
        // A field of code 0x9F whose body is "116" in a fixed width of 5, followed by the
        // 90-character text in a fixed width of 100.
        encoder.addField(object : BaseRequest(0x9F, 1) {
            override fun encode() = PosMessage.encodeFixed("116", 5) + PosMessage.encodeFixed(text, 100)
        })
        // checked returns the frame when its CRC holds. Parsing it must yield exactly one record,
        // a ShortResponse carrying the same text.
        val frame = HostLink.checked(encoder.encode())
        val parser = RecordParser().apply { parse(frame) }
        assertEquals(text, (parser.records.single() as ShortResponse).deniedDescription)
        // Changing the last byte breaks the CRC, so the second checked call must throw
        // IOException.
        frame[frame.size - 1] = (frame[frame.size - 1] + 1).toByte()
        assertThrows(IOException::class.java) { HostLink.checked(frame) }
    }
}
