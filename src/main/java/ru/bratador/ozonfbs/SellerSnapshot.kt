package ru.bratador.ozonfbs

/** What one refresh loaded for a seller: postings awaiting packaging and the barcodes of their SKUs. */
data class SellerSnapshot(
    val postings: List<Posting>,
    val barcodes: Map<Long, Set<String>>,
    val loadedAtMillis: Long,
    /** Why some barcodes are missing; null when every SKU has them. */
    val issue: String? = null,
)
