package com.lanranex.module.paymentpos

/** Severity of a log line, from the most to the least detailed. */
enum class LogLevel { Verbose, Debug, Info, Error }
