package com.lanranex.module.paymentpos.internal.update

/** The parameter server locked this terminal. */
internal class LockResult : HostResult()
