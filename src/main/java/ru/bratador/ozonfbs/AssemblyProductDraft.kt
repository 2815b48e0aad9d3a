/*
 * Holds one SKU's scanned barcodes and DataMatrix codes inside an assembly draft.
 */
package ru.bratador.ozonfbs

data class AssemblyProductDraft(
    val sku: Long,
    val scannedBarcodes: MutableList<String> = mutableListOf(),
    val dataMatrixCodes: MutableList<String> = mutableListOf(),
)
