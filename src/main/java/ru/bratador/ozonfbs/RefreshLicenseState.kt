/*
 * Checks license state through the store's client using the seller's clientId and inn.
 */
package ru.bratador.ozonfbs

internal suspend fun refreshLicenseState(store: AppStore, seller: Seller): LicenseState {
    return store.licenseClient.check(seller.clientId, seller.inn)
}
