package ru.bratador.ozonfbs

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FulfillmentRunner(
    private val match: OrderMatch,
    private val store: AppStore,
    private val block: suspend (OzonFulfillmentApi, AssemblyDraft) -> Unit,
    private val draft: AssemblyDraft,
    private val onComplete: () -> Unit,
) {
    suspend fun run() {
        // Any throwable from the step but cancellation counts as a failure; both branches publish
        // the draft and clear the fulfilling id. A cancelled scope publishes what the step did,
        // then propagates.
        val failure = try {
            withContext(Dispatchers.IO) { runFulfillmentBlock(match, store, block, draft) }
            null
        } catch (t: Throwable) {
            if (t is CancellationException) {
                store.publishDraft(match, draft)
                throw t
            }
            t
        }
        if (failure == null) {
            draft.lastError = null
            store.publishDraft(match, draft)
            store.fulfillingId = null
            onComplete()
        } else {
            // Clear the phase text the step may have set, so only the error shows; the message may
            // be null.
            draft.ozonPhase = null
            draft.lastError = failure.message
            store.publishDraft(match, draft)
            store.fulfillingId = null
            store.showError(failure)
        }
    }
}
