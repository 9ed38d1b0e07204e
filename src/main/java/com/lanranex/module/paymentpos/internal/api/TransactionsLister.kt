/*
 * Fetches the transaction list with a GET to transactions/list on a client built with the session
 * context, sending the request's pairs as query parameters and decoding the reply.
 */
package com.lanranex.module.paymentpos.internal.api

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter

import com.lanranex.module.paymentpos.internal.transaction.SessionContext
import com.lanranex.module.paymentpos.internal.transactions.TransactionsListRequest
import com.lanranex.module.paymentpos.internal.transactions.TransactionsListResponse

internal object TransactionsLister {
    suspend fun listTransactions(
        sessionContext: SessionContext,
        request: TransactionsListRequest
    ): TransactionsListResponse {
        val client = ApiClient.createClient("transactions/list", sessionContext)
        return client.use {
            client.get {
                // Each pair from toParameters becomes one query parameter; when there are none,
                // the GET goes out with no query.
                request.toParameters().forEach { (key, value) ->
                    parameter(key, value)
                }
            }.body()
        }
    }
}
