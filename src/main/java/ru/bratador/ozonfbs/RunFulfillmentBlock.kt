/*
 * Builds a fulfillment API from credentials read for the match's seller and runs the caller's
 * block on it with the draft.
 */
package ru.bratador.ozonfbs

internal suspend fun runFulfillmentBlock(
    match: OrderMatch,
    store: AppStore,
    block: suspend (OzonFulfillmentApi, AssemblyDraft) -> Unit,
    draft: AssemblyDraft
) {
    val api = OzonFulfillmentApi(
        match.seller.clientId,
        store.credentials.read(match.seller.clientId)
    )
    block(api, draft)
}
