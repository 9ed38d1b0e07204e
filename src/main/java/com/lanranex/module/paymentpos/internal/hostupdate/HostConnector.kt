/*
 * Runs a host-update exchange over BaseConnection using '#'-separated text messages encoded as
 * ISO-8859-1. setup fills the connection entries from settings. performUpdate then steps through
 * connect, handshake, optional file transfer and finish, and disconnects afterwards. The handshake
 * stores the server's answer in the shared _result field. That value picks the next step and, when
 * it is a DisplayConfig, collects the files received by transferUpdate. On failure _result is
 * replaced by an UpdateResultError.
 */
package com.lanranex.module.paymentpos.internal.hostupdate

import com.lanranex.module.paymentpos.internal.errors.ErrorInfo
import com.lanranex.module.paymentpos.internal.transaction.SessionContext
import com.lanranex.module.paymentpos.internal.model.ConfigKey
import com.lanranex.module.paymentpos.internal.model.LogLevel
import com.lanranex.module.paymentpos.internal.model.PaymentMode
import com.lanranex.module.paymentpos.internal.events.SettingsManager
import com.lanranex.module.paymentpos.internal.events.Logger
import com.lanranex.module.paymentpos.internal.update.UpdateFile
import com.lanranex.module.paymentpos.internal.update.HostResult
import com.lanranex.module.paymentpos.internal.update.UpdateResultDatetime
import com.lanranex.module.paymentpos.internal.update.UpdateResultError
import com.lanranex.module.paymentpos.internal.update.DisplayConfig
import com.lanranex.module.paymentpos.internal.update.LockResult
import com.lanranex.module.paymentpos.internal.util.parseDateTime
import com.lanranex.module.paymentpos.internal.connection.HostEntry
import com.lanranex.module.paymentpos.internal.connection.BaseConnection
import io.ktor.utils.io.charsets.encodeToByteArray

// Conferma inviata al server
private const val ECO_RESPONSE_MSG_CONFIRM = "ECOTCG#OK#"

// Costanti per la fine connessione
private const val ECO_RESPONSE_MSG_FINISH = "ECOTCG#FIN#"
/**
 * performFinish compares the whole reply against this text, so any other reply counts as a failed
 * finish.
 */
private const val SRV_RESPONSE_MSG_FINISH = "SRVTCG#FIN#"

/**
 * The handshake sends REASON_REQUEST_PUP in PaymentMode.PUP and this value in every other mode.
 */
private const val REASON_REQUEST_VMC = "FINANEMV"
private const val REASON_REQUEST_PUP = "FINANPUP"

/**
 * Sent in the last handshake field when the settings are unconfigured or forceOnline is set;
 * otherwise "0" is sent.
 */
private const val REASON_FORCE_UPDATE = "1"

internal class HostConnector(
    private val terminal: SessionContext,
    private val paymentMode: PaymentMode,
    private val forceOnline: Boolean,
) : BaseConnection() {
    /**
     * This is not UTF_8, so sendText encodes through charset.newEncoder().
     */
    private val charset = Charsets.ISO_8859_1

    /**
     * Stays null until a handshake reply is parsed. performUpdate reads it to choose the next
     * step, and transferUpdate adds the received files to it.
     */
    private var _result: HostResult? = null
    val result get() = _result

    override fun setup() {
        // Tries the five keys UPDATE_HOST_IP_1 to UPDATE_HOST_IP_5, and all of them share the
        // single unindexed port key. For example, if only the _2 key and the port are set, exactly
        // one entry is added; if the port is not numeric, toInt throws.
        for (i in 1..5) {
            val ipProp = SettingsManager.instance.getRawValue(ConfigKey.UPDATE_HOST_IP.name + "_$i")
            val portProp = SettingsManager.instance.getRawValue(ConfigKey.UPDATE_HOST_PORT.name)
            if (ipProp.isNotEmpty() && portProp.isNotEmpty()) {
                entries.add(HostEntry(ipProp, portProp.toInt()))
            }
        }
    }

    /**
     * Returns true only after the final branch runs. The value of step when the loop stops decides
     * which error is stored.
     */
    suspend fun performUpdate(): Boolean {
        var step = 0
        var result = false
        try {
            stepPerformConnect@ while (true) {
                when (step) {
                    // A failed connect leaves step at 0, which later maps to UNABLE_TO_CONNECT.
                    0 -> {
                        // Connessione al server
                        if (connect()) step++ else break@stepPerformConnect
                    }

                    1 -> {
                        // Perform handshake
                        if (performHandshake()) {
                            // A date reply skips the transfer and goes straight to finish.
                            // LockResult, or a keyword that leaves _result unchanged, ends the
                            // loop as a failure.
                            if (_result is UpdateResultDatetime) {
                                // Update to date
                                step = 99
                            } else if (_result is DisplayConfig) {
                                // Need to update
                                step++
                            } else {
                                break@stepPerformConnect
                            }
                        } else {
                            break@stepPerformConnect
                        }
                    }

                    2 -> {
                        // Transfer update
                        if (transferUpdate()) {
                            // Complete
                            step = 99
                        } else {
                            break@stepPerformConnect
                        }
                    }

                    else -> {
                        // Connection complete
                        performFinish()
                        result = true
                        break@stepPerformConnect
                    }
                }
            }
        } catch (ex: Exception) {
            // Qualcosa non ha funzionato
            Logger.instance.log(LogLevel.Error, "Update: ${ex.message ?: "Empty message"}")
        }

        // Termini connessione
        disconnect()

        // Verifico errore
        if (!result) {
            // Unsuccessful
            _result = if (step == 0) UpdateResultError(ErrorInfo.UNABLE_TO_CONNECT)
            else UpdateResultError(ErrorInfo.PERFORMING_PROTOCOL)
        }

        // Any failure or exception after step 0 has by now replaced _result with
        // PERFORMING_PROTOCOL. An exception thrown while connecting leaves step at 0 and gives
        // UNABLE_TO_CONNECT.
        return result
    }

    private suspend fun performHandshake(): Boolean {
        val sb = StringBuilder()
        // Example: serial S1, version V2, manufacturer M, model X, non-PUP mode and not forced
        // produce "ECOTCG#S1#V2#M|X#FINANEMV#E#0##0#".
        sb.append("ECOTCG#")
        sb.append(terminal.serialNumber + '#')
        sb.append(terminal.softwareVersion + '#')
        sb.append(terminal.manufacturerCode + '|' + terminal.modelCode + '#')
        sb.append((if (paymentMode == PaymentMode.PUP) REASON_REQUEST_PUP else REASON_REQUEST_VMC) + '#')
        sb.append("E#")
        sb.append("0#")
        sb.append('#')
        sb.append((if (SettingsManager.instance.isUnconfigured() || forceOnline) REASON_FORCE_UPDATE else "0") + '#')

        if (sendText(sb.toString())) {
            // Attendo la conferma
            val response = receiveText()
            // The reply is split on '#', with field 1 as the keyword and field 2 as its argument.
            // For example, "SRVTCG#FILE#3#" gives a PARAMETERS DisplayConfig with 3 entries. A
            // reply with too few fields throws, and performUpdate catches it.
            if (response.startsWith("SRVTCG")) {
                val chunks = response.split("#")
                when (chunks[1]) {
                    "DATE" -> {
                        _result = UpdateResultDatetime(chunks[2].parseDateTime("ddMMyyHHmmss"))
                    }
                    "LOCK" -> _result = LockResult()
                    "FILE" -> _result = DisplayConfig(DisplayConfig.EntryType.PARAMETERS, chunks[2].toInt())
                    "SFTW" -> _result = DisplayConfig(DisplayConfig.EntryType.SOFTWARE, chunks[2].toInt())
                }

                // Any reply starting with SRVTCG returns true, even with an unknown keyword;
                // performUpdate judges the reply by the type of _result.
                return true
            }
        }

        return false
    }

    private suspend fun transferUpdate(): Boolean {
        // Step 1 only reaches this call when _result is a DisplayConfig, so the cast holds on that
        // path.
        val config = _result as DisplayConfig

        // Loop all files
        var counter = config.count
        // Each pass sends a confirm, reads a header and builds an UpdateFile from its fields 1 to
        // 3. It then confirms again and reads the file data. config.count drops with each accepted
        // file, so a full run leaves it at 0.
        while (counter-- > 0) {
            // Confirm previous block
            if (sendText(ECO_RESPONSE_MSG_CONFIRM)) {
                val response = receiveText()
                if (response.isNotEmpty()) {
                    val chunks = response.split("#").toTypedArray()

                    // Create UpdateFile and begin transfer
                    val file = UpdateFile(chunks[1], chunks[2].toInt(), chunks[3])

                    // Reply ready to receive file
                    if (sendText(ECO_RESPONSE_MSG_CONFIRM)) {
                        // Receive chunks
                        var chunkSize = 0
                        // Reads raw blocks until the byte total reaches file.size, so the last
                        // block may overshoot it. A null or empty block aborts the whole transfer.
                        while (chunkSize < file.size) {
                            val data = receive()
                            if (data != null && data.isNotEmpty()) {
                                file.appendData(data, data.size)
                                chunkSize += data.size
                            } else {
                                return false
                            }
                        }
                        // Confirm download and validate hash
                        if (file.verifyHash()) {
                            // Only files that pass verifyHash are kept; a hash mismatch falls
                            // through to return false.
                            config.addFile(file)
                            config.count -= 1
                            continue
                        }
                    }
                }
            }

            // Unsuccessful
            return false
        }

        // With a count of 0 the loop never runs, and this returns true without sending anything.
        return true
    }

    private suspend fun performFinish(): Boolean {
        if (sendText(ECO_RESPONSE_MSG_FINISH)) {
            // Wait reply
            val response = receiveText()
            return response == SRV_RESPONSE_MSG_FINISH
        }

        // Unsuccessful
        return false
    }

    private suspend fun sendText(text: String): Boolean {
        val data = if (charset == Charsets.UTF_8) text.encodeToByteArray() else charset.newEncoder().encodeToByteArray(text, 0, text.length)
        return send(data)
    }

    private suspend fun receiveText(): String {
        val data = receive()
        // A null receive becomes "". That fails the SRVTCG prefix check, the non-empty check in
        // the transfer and the finish comparison.
        return data?.let { String(it, 0, it.size, charset) } ?: ""
    }
}
