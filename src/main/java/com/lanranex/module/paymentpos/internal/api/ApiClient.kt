/*
 * Builds Ktor HTTP clients for the payment web API and supplies them with a bearer token kept in
 * SettingsManager. When createClient gets a SessionContext, it asks getAuthorizationHeader for the
 * header. That method reads API_TOKEN and, if the token is empty or expired, calls registerDevice
 * and then re-reads the setting once. registerDevice sends a device authorization request and
 * writes the returned token back into SettingsManager, so later clients share it.
 * fetchTransactionList lists transactions through TransactionsLister, maps them and turns any
 * failure into null.
 */
package com.lanranex.module.paymentpos.internal.api

import com.lanranex.module.paymentpos.internal.model.ConfigKey
import com.lanranex.module.paymentpos.internal.model.LogLevel
import com.lanranex.module.paymentpos.internal.exceptions.InvalidTokenException
import com.lanranex.module.paymentpos.internal.defaults.Clock
import com.lanranex.module.paymentpos.internal.events.LibraryVersion
import com.lanranex.module.paymentpos.internal.events.Logger
import com.lanranex.module.paymentpos.internal.events.SettingsManager
import com.lanranex.module.paymentpos.internal.jwt.JwtToken
import com.lanranex.module.paymentpos.internal.mapper.TransactionResultMapper
import com.lanranex.module.paymentpos.internal.token.TokenDeviceAuthorizeRequest
import com.lanranex.module.paymentpos.internal.transaction.SessionContext
import com.lanranex.module.paymentpos.internal.transaction.Transaction
import com.lanranex.module.paymentpos.internal.transaction.TransactionListInfo
import com.lanranex.module.paymentpos.internal.transactions.TransactionsListRequest

import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.headers
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json

import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.json.Json

internal object ApiClient {
    /**
     * Without a config, no Authorization header is sent. The base URL is API_URL with path
     * appended directly, with no separator added between them.
     */
    suspend fun createClient(path: String, config: SessionContext? = null): HttpClient {
        if (!SettingsManager.hasEnvironment())
            throw Exception("Uninitialized configuration")

        val token = if (config != null) getAuthorizationHeader(config) else ""

        return HttpClient()
        {
            install(ContentNegotiation)
            {
                // Unknown response fields are skipped instead of failing decoding, and properties
                // left at their defaults are still written into request bodies.
                json(Json {
                    encodeDefaults = true
                    ignoreUnknownKeys = true })
            }

            defaultRequest()
            {
                url(SettingsManager.getValue(ConfigKey.API_URL) + path)
                headers()
                {
                    append(HttpHeaders.Accept, "application/vnd.api.v1+json")
                    if (token.isNotEmpty())
                        append(HttpHeaders.Authorization, token)
                }
                contentType(ContentType.Application.Json)
            }
        }
    }

    /**
     * When register is true, a bad token throws InvalidTokenException, which triggers one
     * registration. The retry passes false and gets a plain exception instead, so the recursion
     * stops after one extra call.
     */
    private suspend fun getAuthorizationHeader(config: SessionContext, register: Boolean = true): String
    {
        try
        {
            if (!SettingsManager.hasEnvironment())
                throw Exception("Uninitialized configuration")

            val token = SettingsManager.getValue(ConfigKey.API_TOKEN)

            // An empty token, or one JwtToken reports as expired for the 10L argument, is treated
            // as invalid and leads to one device registration.
            return if (token.isNotEmpty() && !JwtToken(token).isExpired(10L))
                "Bearer $token"
            else if (register)
                throw InvalidTokenException()
            else
                throw Exception("No valid token received on web api")
        }
        catch (ex: InvalidTokenException)
        {
            // Register the device to obtain a new token, then try again
            registerDevice(config)

            // The retry re-reads API_TOKEN once, and fails unless that setting now holds a
            // non-empty, unexpired token.
            return getAuthorizationHeader(config, false)
        }
        catch (ex: Exception)
        {
            // Exceptions thrown by registerDevice inside the catch above skip this log, since
            // sibling catch clauses do not cover code in another catch. The retried call logs its
            // own failure.
            Logger.log(LogLevel.Error, "API Exception: Unable to authorize device at web api")
            throw ex;
        }
    }

    private suspend fun registerDevice(config: SessionContext)
    {
        // Only enablement and the serial number are checked here; the other device fields are
        // asserted non-null with !! below.
        if (!config.isEnabled || config.serialNumber.isNullOrEmpty())
            throw Exception("Uninitialized device")
        if (!SettingsManager.hasEnvironment())
            throw Exception("Uninitialized configuration")

        // The request is built and sent, and the result of send() is what DeviceAuthorizer
        // receives; the Clock timestamp travels as a string.
        val request = TokenDeviceAuthorizeRequest(
            config.serialNumber!!,
            SettingsManager.getValue(ConfigKey.COMMERCE_NUMBER),
            LibraryVersion.name(),
            LibraryVersion.version,
            config.manufacturerCode!!,
            config.modelCode!!,
            config.softwareName!!,
            config.softwareVersion!!,
            Clock.timestamp().toString()).send()

        val response = DeviceAuthorizer.authorizeDevice(request)

        if (response.data == null)
            throw Exception("Wrong response received on web api")

        val lastRequest = response.data

        if (lastRequest != null)
        {
            val data = response.data

            // This is the value the retry in getAuthorizationHeader reads; save is called right
            // after setting it.
            SettingsManager.setValue(ConfigKey.API_TOKEN, data.token)
            SettingsManager.save()
        }
    }

    suspend fun fetchTransactionList(config: SessionContext, lastDate: LocalDateTime?, change: Boolean): TransactionListInfo? {
        try {
            // With change set, the listing is narrowed to this device's serial number; otherwise
            // null is passed.
            val request = TransactionsListRequest(lastDate, if (change) config.serialNumber else null)
            val response = TransactionsLister.listTransactions(config, request)

            if (response.data != null) {
                val transactions: ArrayList<Transaction> = ArrayList()

                val data = response.data

                // Each returned transaction is mapped in order into the list.
                data.transactions.mapTo(transactions) { TransactionResultMapper.toData(it) }
                // maxDate is parsed as a LocalDateTime when present; a malformed value throws and
                // ends in null through the generic catch.
                return TransactionListInfo(data.maxDate?.let { LocalDateTime.parse(it) }, transactions)
            }

            // This is reached only when data is null, and the catch below turns it into null as
            // well.
            throw Exception("Wrong response received on web api")
        }
        catch (ex: ClientRequestException)
        {
            // Client errors and every other exception both end in null, so callers cannot tell a
            // client error from any other failure by type.
            Logger.log(LogLevel.Error, "API Client Exception: ${ex.message}")

            return null
        }
        catch (ex: Exception) {
            // Falls back to toString when the exception has no message.
            Logger.log(LogLevel.Error, "API Exception: ${ex.message ?: ex.toString()}")
            return null
        }
    }
}
