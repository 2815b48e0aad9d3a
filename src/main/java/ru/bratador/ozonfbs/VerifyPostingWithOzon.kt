/*
 * Refetches the posting, has the store compare it with the match's cached posting, then saves the
 * markable product ids and the phase text on the draft.
 */
package ru.bratador.ozonfbs

internal suspend fun verifyPostingWithOzon(
    api: OzonFulfillmentApi,
    draft: AssemblyDraft,
    match: OrderMatch,
    store: AppStore
) {
    val freshPosting = api.freshPosting(match.posting.postingNumber)
    store.ensureSameFresh(freshPosting, match.posting)
    draft.verifiedRequiredMarkSkus = freshPosting.markableProductIds
    draft.ozonPhase = "Проверено в Ozon · заказ не изменён"
}
