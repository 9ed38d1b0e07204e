package com.lanranex.module.paymentpos.internal.types

/** Credential-on-file indicator of a sale request. */
internal enum class CredentialType(val code: String) { CIT("C") }
