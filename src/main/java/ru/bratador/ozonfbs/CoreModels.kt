/*
 * Copies a draft so that later edits to its product lists leave the original untouched.
 */
package ru.bratador.ozonfbs

fun AssemblyDraft.detached(): AssemblyDraft {
    val map = mutableMapOf<Long, AssemblyProductDraft>()
    for ((key, value) in products) {
        // Each product gets fresh mutable lists of scanned barcodes and DataMatrix codes, and the
        // map itself is rebuilt.
        map[key] = value.copy(
            scannedBarcodes = value.scannedBarcodes.toMutableList(),
            dataMatrixCodes = value.dataMatrixCodes.toMutableList(),
        )
    }
    return copy(products = map)
}
