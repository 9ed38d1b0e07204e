package com.lanranex.module.paymentpos.internal.model

/** Languages of terminal messages and tickets, by language tag. */
internal enum class Language(val code: String) {
    SPANISH("es-ES"),
    CATALAN("ca-ES"),
    ENGLISH("en-GB"),
    FRENCH("fr-FR"),
    GERMAN("de-DE"),
    ITALIAN("it-IT"),
    PORTUGUESE("pt-PT"),
    GALICIAN("gl-ES"),
    BASQUE("eu-ES"),
    VALENCIAN("va-ES"),
    BRAZILIAN("pt-BR"),
    VENEZUELAN("es-VE"),
}
