/*
 * Zero-argument function reference bound to receiver; invoking it runs resetDemo on that receiver
 * as an AppStore.
 */
package ru.bratador.ozonfbs

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OzonFBSAppResetDemo internal constructor(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, AppStore::class.java, "resetDemo", "resetDemo()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as AppStore).resetDemo()
    }
}
