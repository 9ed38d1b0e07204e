package com.lanranex.module.paymentpos.internal.defaults

/** The host's current working directory. */
object WorkingDirectory {
    /**
     * Reads the user.dir property on every call rather than caching it.
     */
    @JvmStatic
    fun currentDirectory(): String = System.getProperty("user.dir")
}
