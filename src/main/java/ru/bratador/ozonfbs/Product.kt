/*
 * Describes one product line in a posting: SKU, offer id, name and ordered quantity.
 */
package ru.bratador.ozonfbs

data class Product(
    val sku: Long,
    val offerId: String,
    val name: String,
    val quantity: Int,
)
