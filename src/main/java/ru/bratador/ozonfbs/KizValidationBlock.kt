/*
 * Sends the marks scanned so far to Ozon for partial validation without changing the posting, then
 * records the accepted count in the draft's phase text.
 */
package ru.bratador.ozonfbs

/** Проверяет отсканированные КИЗ в Ozon, не изменяя заказ. */
internal class KizValidationBlock(
    private val match: OrderMatch,
) : suspend (OzonFulfillmentApi, AssemblyDraft) -> Unit {

    override suspend fun invoke(api: OzonFulfillmentApi, draft: AssemblyDraft) {
        draft.verifiedRequiredMarkSkus
            ?: error("Сначала проверьте заказ в Ozon.")
        // Keeps only the SKUs that have marks, each as its own list.
        val cisBySku = draft.products
            .mapValues { (_, item) -> item.dataMatrixCodes.takeIf { it.isNotEmpty() } }
            .mapNotNull { (sku, cis) -> cis?.let { sku to it.toList() } }
            .toMap()
        if (cisBySku.isEmpty()) error("Сначала отсканируйте хотя бы один DataMatrix/КИЗ.")

        api.validatePartial(match.posting.postingNumber, cisBySku)
        // Counts every mark sent; for example, 2 and 1 marks give 3.
        val n = cisBySku.values.sumOf { it.size }
        draft.ozonPhase = "Ozon принял считанные КИЗ: $n · заказ не изменён"
    }
}
