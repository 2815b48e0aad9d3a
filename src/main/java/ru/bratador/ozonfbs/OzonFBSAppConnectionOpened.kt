/*
 * Zero-argument callable bound to receiver. Invoke casts the receiver to AppStore, failing for any
 * other object, and calls connectionOpened, as described by the name and signature given to
 * FunctionReferenceImpl.
 */
package ru.bratador.ozonfbs

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls AppStore.connectionOpened on receiver; the same target as OzonFBSAppBannerConnectionOpened.
 */
internal class OzonFBSAppConnectionOpened internal constructor(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    AppStore::class.java,
    "connectionOpened",
    "connectionOpened()V",
    0,
), () -> Any? {
    override fun invoke() {
        (receiver as AppStore).connectionOpened()
    }
}
