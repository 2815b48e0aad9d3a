/*
 * Pairs a scanned code with its OrderMatch and the list of products it picked.
 */
package ru.bratador.ozonfbs

data class ProductChoice(
    val code: String,
    val match: OrderMatch,
    val products: List<Product>,
)
