package com.lanranex.module.paymentpos

/** Execution environments, each with its own default hosts. */
enum class Environment { DEVELOPMENT, TEST, REAL }
