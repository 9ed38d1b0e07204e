package com.lanranex.module.paymentpos.internal.update

/** What the parameter server answered to the handshake. */
internal abstract class HostResult
