/*
 * Maps the internal LibraryState to the public LibraryStatus by constant name. A name missing on
 * the public side makes valueOf throw.
 */
package com.lanranex.module.paymentpos.internal.mapper

import com.lanranex.module.paymentpos.LibraryStatus
import com.lanranex.module.paymentpos.internal.model.LibraryState

internal object LibraryStatusMapper {
    fun LibraryState.toLibraryStatus() = LibraryStatus.valueOf(name)

    @JvmName("libraryStatusOf")
    fun toLibraryStatus(state: LibraryState) = state.toLibraryStatus()
}
