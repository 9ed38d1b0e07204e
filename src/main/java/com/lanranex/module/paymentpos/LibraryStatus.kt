package com.lanranex.module.paymentpos

/** State of the library as seen by the caller. */
enum class LibraryStatus { UNINITIALIZED, WORKING, READY }
