/*
 * Adds an Ozon seller account. It runs the credential and license check off the main thread, then
 * updates the store's sellers, credentials and licenses, and reports the outcome through the
 * store's busy flag and message.
 */
package ru.bratador.ozonfbs

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AddSeller(
    private val id: String,
    private val secret: String,
    private val store: AppStore,
    private val onSuccess: () -> Unit,
) {
    suspend fun run() {
        val result =
            runCatching { withContext(Dispatchers.IO) { AddSellerCheck(id, secret, store).run() } }
        result.onSuccess { (seller, license) ->
            store.usage.record(UsageEvent.KEY_CHECK_SUCCESS)
            store.credentials.save(id, secret)
            // Any seller with the same client id is removed first, so adding an account again
            // replaces its entry instead of duplicating it.
            store.sellers.removeAll { it.clientId == id }
            store.sellers += seller
            // A failed license check does not block adding the seller; only a successful result is
            // stored.
            license.getOrNull()?.let { store.licenses[id] = it }
            store.persist()
            store.failures.remove(id)
            store.busy = false
            onSuccess()
            store.refresh()
            license
                .exceptionOrNull()
                ?.let {
                    store.message =
                        "Кабинет добавлен, но сервер доступа временно не ответил. Повторите проверку позже."
                }
        }
        result.onFailure {
            // Cancellation is rethrown so the coroutine stops rather than reporting it as a failed
            // check.
            if (it is CancellationException) throw it
            store.usage.record(UsageEvent.KEY_CHECK_FAILURE)
            store.busy = false
            store.message =
                it.message ?: "Не удалось проверить кабинет Ozon."
        }
    }
}
