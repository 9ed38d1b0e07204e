package com.lanranex.module.paymentpos.internal.model

/** Lifecycle state of the manager, mapped by name to the public LibraryStatus. */
internal enum class LibraryState { UNINITIALIZED, WORKING, READY }
