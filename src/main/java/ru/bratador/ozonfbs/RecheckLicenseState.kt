/*
 * Returns the license client's state for the seller's clientId and inn.
 */
package ru.bratador.ozonfbs

internal suspend fun recheckLicenseState(store: AppStore, seller: Seller): LicenseState {
    return store.licenseClient.check(seller.clientId, seller.inn)
}
