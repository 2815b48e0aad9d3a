/*
 * Fetches the seller profile with the entered credentials, then checks its license. A seller fetch
 * error throws, while a license error is returned as a failed Result.
 */
package ru.bratador.ozonfbs

internal class AddSellerCheck(
    private val id: String,
    private val secret: String,
    private val store: AppStore,
) {
    fun run(): Pair<Seller, Result<LicenseState>> {
        val seller = OzonReadApi(id, secret).seller()
        val license = runCatching { store.licenseClient.check(seller.clientId, seller.inn) }
        return seller to license
    }
}
