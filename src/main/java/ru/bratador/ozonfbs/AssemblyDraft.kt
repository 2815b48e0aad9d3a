package ru.bratador.ozonfbs

/**
 * Mutable state of one posting's assembly; the same instance is edited and republished, and copy()
 * shares the products map.
 */
data class AssemblyDraft(
    val sellerId: String,
    val postingNumber: String,
    val products: MutableMap<Long, AssemblyProductDraft> = mutableMapOf(),
    var updatedAt: Long = System.currentTimeMillis(),
    var ozonPhase: String? = null,
    var resultPostingNumbers: List<String>? = null,
    var labelPath: String? = null,
    var lastError: String? = null,
    /** SKU с обязательной маркировкой после проверки заказа в Ozon; null — проверки ещё не было. */
    var verifiedRequiredMarkSkus: Set<Long>? = null,
)
