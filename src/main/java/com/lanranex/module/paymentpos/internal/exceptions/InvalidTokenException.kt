package com.lanranex.module.paymentpos.internal.exceptions

/** The stored web API token is missing or expired. */
internal class InvalidTokenException : Exception("Invalid token")
