/*
 * Bound, zero-argument reference whose invoke casts receiver to AppStore and calls startDemo.
 */
package ru.bratador.ozonfbs

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OzonFBSAppStartDemo internal constructor(
    receiver: Any?,
) : FunctionReferenceImpl(0, receiver, AppStore::class.java, "startDemo", "startDemo()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as AppStore).startDemo()
    }
}
