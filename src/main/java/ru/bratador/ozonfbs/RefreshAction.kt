/*
 * Callback that tells the store to refresh whenever it is invoked.
 */
package ru.bratador.ozonfbs

class RefreshAction(private val store: AppStore) : () -> Unit {
    override fun invoke() {
        store.refresh()
    }
}
