/*
 * Callback that removes the bound seller through the store when invoked.
 */
package ru.bratador.ozonfbs

class RemoveSellerAction(private val store: AppStore, private val seller: Seller) : () -> Unit {
    override fun invoke() {
        store.remove(seller)
    }
}
