/*
 * Tells whether a scan is read as a product code or a Data Matrix.
 */
package ru.bratador.ozonfbs

enum class ScanMode {
    PRODUCT,
    DATA_MATRIX,
}
