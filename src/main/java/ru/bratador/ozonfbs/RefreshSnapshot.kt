/*
 * Loads postings from Ozon, where a failure propagates, then loads ready-for-delivery postings and
 * barcodes, each caught separately; returns the snapshot, the ready list or null, and the ready
 * error.
 */
package ru.bratador.ozonfbs

import kotlin.Triple

internal suspend fun refreshSnapshot(seller: Seller, store: AppStore): Triple<SellerSnapshot, List<Posting>?, Throwable?> {
    val api = OzonReadApi(seller.clientId, store.credentials.read(seller.clientId))
    val postings = api.postings()
    val readyResult = runCatching {
        api.readyForDeliveryPostings()
    }
    val barcodeResult = runCatching {
        api.barcodes(postings)
    }
    val barcodeIssue = barcodeResult.exceptionOrNull()?.let {
        "Штрихкоды не загружены: ${it.message}. Доступен поиск по артикулу/SKU."
    }
    val barcodes = barcodeResult.getOrDefault(emptyMap())
    // Counts distinct SKUs whose barcode list is absent or empty; for example, SKUs 1, 1, 2 with
    // only 1 mapped gives 1.
    val missing = postings.flatMap { it.products }.map { it.sku }.toSet().count { barcodes[it].isNullOrEmpty() }
    // A failed barcode call takes priority over the missing count.
    val issue = barcodeIssue ?: if (missing > 0) "Для $missing товаров Ozon не вернул штрихкоды." else null
    return Triple(SellerSnapshot(postings, barcodes, System.currentTimeMillis(), issue), readyResult.getOrNull(), readyResult.exceptionOrNull())
}
