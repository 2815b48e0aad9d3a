/*
 * Callback that asks the store to open license help for seller.
 */
package ru.bratador.ozonfbs

class LicenseHelpAction(private val store: AppStore, private val seller: Seller) : () -> Unit {
    override fun invoke() {
        store.openLicenseHelp(seller)
    }
}
