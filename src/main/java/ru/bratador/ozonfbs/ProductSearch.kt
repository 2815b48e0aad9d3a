/*
 * Decides whether a scanned query names a given product, by SKU, offer id or one of its barcodes.
 */
package ru.bratador.ozonfbs

object ProductSearch {
    fun normalize(value: String): String = value.trim()

    fun matches(query: String, product: Product, barcodes: Set<String>): Boolean {
        val code = normalize(query)
        // A blank or all-whitespace query never matches anything.
        if (code.isEmpty()) return false
        // A leading zero is tolerated both ways: the 12-digit query 123456789012 matches the
        // stored barcode 0123456789012, and the 13-digit query 0123456789012 matches the stored
        // 123456789012.
        return code == product.sku.toString() ||
            code == product.offerId ||
            barcodes.contains(code) ||
            code.length == 12 && barcodes.contains("0$code") ||
            code.length == 13 && code.startsWith('0') && barcodes.contains(code.drop(1))
    }
}
