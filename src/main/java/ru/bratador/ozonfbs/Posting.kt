/*
 * Holds one posting's number, status, products and shipment date; multibox fields default to a
 * single box.
 */
package ru.bratador.ozonfbs

data class Posting(
    val postingNumber: String,
    val status: String,
    val products: List<Product>,
    val shipmentDate: String?,
    val markableProductIds: Set<Long> = emptySet(),
    val isMultibox: Boolean = false,
    val multiBoxQty: Int = 1,
)
