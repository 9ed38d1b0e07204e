package com.lanranex.module.paymentpos

import com.lanranex.module.paymentpos.internal.defaults.Clock
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable

/**
 * Contiene los datos resultantes del procesamiento de una donación.
 *
 * @property result Resultado de la transaccion.
 * @property merchantCode Identificador del Comercio con la entidad bancaria.
 * @property commerceName Nombre del comercio.
 * @property commerceNumber Numero del comercio.
 * @property datetime Fecha y hora de la transaccion.
 * @property amount Monto total de la transaccion.
 * @property currency Moneda del monto total.
 * @property bankName Nombre del banco.
 * @property bankCsb Codigo CSB del banco.
 * @property authorizationCode Codigo de autorizacion.
 * @property operationNumber Codigo de operacion.
 * @property deniedCode Codigo de error, posible en caso de que el resultado no sea autorizado.
 * @property deniedDescription Texto descriptivo de error, posible en caso de que el resultado no sea autorizado.
 */
@Serializable
class DonationResult {
    /**
     * Starts as DENIED, so a result that is never filled in reads as not authorized. datetime is
     * taken when the object is created, and currency stays null until it is set.
     */
    var result: TransactionResultType = TransactionResultType.DENIED
    var merchantCode: String = ""
    var commerceName: String = ""
    var commerceNumber: String = ""
    var datetime: LocalDateTime = Clock.currentDateTime()
    var amount: Long = 0
    var currency: Currency? = null
    var bankName: String = ""
    var bankCsb: String = ""
    var authorizationCode: String = ""
    var operationNumber: String = ""
    var deniedCode: String? = null
    var deniedDescription: String? = null
}
