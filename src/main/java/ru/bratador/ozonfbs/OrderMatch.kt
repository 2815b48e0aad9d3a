/*
 * Identifies a seller and posting pair by a combined key.
 */
package ru.bratador.ozonfbs

data class OrderMatch(val seller: Seller, val posting: Posting) {
    val id get() = "${seller.clientId}:${posting.postingNumber}"
}
