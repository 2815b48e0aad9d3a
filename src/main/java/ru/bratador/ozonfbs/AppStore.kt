/*
 * Holds the screen state for packing Ozon FBS orders, in a live mode and a local demo mode, and
 * routes scans and fulfilment actions through it. Sellers and assembly drafts are read from the
 * SharedPreferences chosen by the current mode, held in Compose snapshot lists and maps, and
 * written back after changes. A scan loads the draft for one seller and posting, checks the
 * license, then stores a new draft copy and persists all drafts. Network work runs in
 * viewModelScope through helper runners. The busy flag and fulfillingId each let only one job of
 * their kind run, and mode switches are refused while either is set.
 */
package ru.bratador.ozonfbs

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads a string field as null when it is missing, JSON null or blank, so draft fields saved as
 * JSONObject.NULL or as empty text restore as null; for example "  " gives null.
 */
internal fun JSONObject.optionalText(key: String): String? {
    if (isNull(key)) return null
    val value = optString(key)
    return value.ifBlank { null }
}

class AppStore(app: Application) : AndroidViewModel(app) {
    /**
     * Connected seller accounts in load order; persist() writes them back in this same order.
     */
    val sellers = mutableStateListOf<Seller>()

    /**
     * The maps below are keyed by seller clientId: the last fetched snapshot, the postings whose
     * labels are ready, and the error text of the last failed label fetch or account refresh.
     */
    val snapshots = mutableStateMapOf<String, SellerSnapshot>()
    val readyLabelPostings = mutableStateMapOf<String, List<Posting>>()
    val readyLabelFailures = mutableStateMapOf<String, String>()
    val failures = mutableStateMapOf<String, String>()

    /**
     * Assembly drafts keyed as "clientId|postingNumber" (see draftKey); a change replaces the
     * entry with a new copy and then the whole map is persisted.
     */
    val drafts = mutableStateMapOf<String, AssemblyDraft>()

    /**
     * True while a seller is being added or accounts are refreshed; it blocks another add, refresh
     * or removal, and it blocks mode changes.
     */
    var busy by mutableStateOf(false); internal set
    /**
     * Id of the posting or label being processed; while it is non-null, other fulfilment and label
     * jobs are ignored and mode changes are refused.
     */
    var fulfillingId by mutableStateOf<String?>(null); internal set
    var message by mutableStateOf<String?>(null)
    val licenses = mutableStateMapOf<String, LicenseState>()
    var licenseHelp by mutableStateOf<Seller?>(null)
    var checkingLicense by mutableStateOf(false)
        private set
    var licenseFeedback by mutableStateOf<String?>(null)
        private set
    /**
     * Live seller and draft storage; the demo uses demoPrefs instead, so the two modes keep
     * separate saved data.
     */
    private val liveMetadata = app.getSharedPreferences("ozon_sellers_v1", Context.MODE_PRIVATE)

    internal val credentials = SecureCredentialStore(app)
    internal val licenseClient = LicenseClient(app, "ozon_fbs")
    private val modePrefs = app.getSharedPreferences("fbs_mode_v1", Context.MODE_PRIVATE)
    private val demoPrefs = app.getSharedPreferences("fbs_demo_v1", Context.MODE_PRIVATE)
    internal val usage = UsageCounters(app)
    /**
     * Restored from modePrefs, so the app reopens in the mode it was left in.
     */
    var isDemo by mutableStateOf(modePrefs.getBoolean("demo", false)); private set
    /**
     * Incremented on each demo reset so that observers can tell a new demo session has started.
     */
    var demoSession by mutableStateOf(0); private set
    var showConnection by mutableStateOf(false)
    /**
     * Picks the store for loadSellers, loadDrafts, persist and persistDrafts from the current mode
     * on each read, so writes follow isDemo as soon as it changes.
     */
    private val metadata get() = if (isDemo) demoPrefs else liveMetadata

    init {
        // The gate is set before anything loads so that it matches the mode from the first load
        // on.
        DemoNetworkGate.active = isDemo
        usage.opened()
        if (isDemo) loadDemo() else loadLive()
    }

    val shouldShowWelcome: Boolean
        get() = !isDemo && sellers.isEmpty()

    /**
     * Mode switches are refused during an add, refresh, fulfilment or label job, because those
     * jobs write into the maps that clearMemory empties.
     */
    val canChangeMode: Boolean
        get() = !busy && fulfillingId == null

    fun connectionOpened() {
        // Opening the connection screen from the demo first leaves the demo, which wipes demo
        // state from memory and loads the live data.
        if (!canChangeMode) return
        if (isDemo) leaveDemo()
        usage.record(UsageEvent.CONNECT_OPEN)
        showConnection = true
    }

    fun startDemo() {
        // The demo is offered only while no live seller is connected.
        if (!canChangeMode || sellers.isNotEmpty()) return
        isDemo = true
        DemoNetworkGate.active = true
        modePrefs.edit().putBoolean("demo", true).apply()
        showConnection = false
        message = null
        // Live state is dropped from memory only; it stays in liveMetadata, so leaveDemo can
        // reload it.
        clearMemory()
        loadDemo()
        usage.record(UsageEvent.DEMO_OPEN)
    }

    fun resetDemo() {
        if (!isDemo || !canChangeMode) return
        // Wipes the saved demo drafts, so loadDemo rebuilds the demo snapshot with no posting
        // filtered out as assembled.
        demoPrefs.edit().clear().apply()
        clearMemory()
        loadDemo()
        message = null
        demoSession += 1
    }

    private fun leaveDemo() {
        // Callers must check canChangeMode first; otherwise check throws IllegalStateException.
        check(canChangeMode)
        clearMemory()
        isDemo = false
        DemoNetworkGate.active = false
        modePrefs.edit().putBoolean("demo", false).apply()
        message = null
        loadLive()
    }

    /**
     * Empties the seller list and every per-seller and draft map, but leaves the preferences
     * untouched.
     */
    private fun clearMemory() {
        sellers.clear()
        snapshots.clear()
        readyLabelPostings.clear()
        readyLabelFailures.clear()
        failures.clear()
        drafts.clear()
        licenses.clear()
    }

    private fun loadLive() {
        loadSellers()
        loadDrafts()
        // Cached license states are shown at once; refreshLicenses then replaces them with results
        // from the network.
        sellers.forEach { seller ->
            licenseClient.cached(seller.clientId, seller.inn)?.let { licenses[seller.clientId] = it }
        }
        refreshLicenses()
    }

    private fun loadDemo() {
        sellers += DemoData.seller
        // These drafts come from demoPrefs because isDemo is already true when this runs.
        loadDrafts()
        val demo = DemoData.snapshot()
        // Postings whose saved demo draft already has result numbers are hidden, so assembled demo
        // orders stay off the list after a restart.
        snapshots["demo-ozon-local"] = demo.copy(
            postings = demo.postings.filterNot { drafts["demo-ozon-local|${it.postingNumber}"]?.resultPostingNumbers != null }
        )
    }

    fun demoBarcode(match: OrderMatch, wrong: Boolean = false) {
        runCatching {
            DemoData.requireMatch(match)
            // Picks the first posting product that still has fewer scans than its quantity; when
            // all are fully scanned, the error text ends up in message.
            val product = match.posting.products.firstOrNull { product ->
                (draft(match).products[product.sku]?.scannedBarcodes?.size ?: 0) < product.quantity
            } ?: error("\u0412\u0441\u0435 \u0435\u0434\u0438\u043d\u0438\u0446\u044b \u0442\u043e\u0432\u0430\u0440\u0430 \u0443\u0436\u0435 \u0441\u0447\u0438\u0442\u0430\u043d\u044b.")
            // A wrong scan uses another product's demo barcode: the code for 900_002 when the SKU
            // is 900_001, otherwise the code for 900_001, so scanProduct rejects it or counts it
            // against that other product.
            val code = if (wrong) DemoData.barcode(if (product.sku == 900_001L) 900_002L else 900_001L)
            else DemoData.barcode(product.sku)
            // runCatching also catches scanProduct failures, so a mismatched or over-quota demo
            // scan only shows its message.
            scanProduct(code, match)
        }.onFailure { message = it.message ?: "Все единицы уже считаны." }
    }

    fun demoMark(match: OrderMatch) {
        runCatching {
            DemoData.requireMatch(match)
            // Only markable products that still have fewer marks than their quantity are eligible.
            val product = match.posting.products.firstOrNull { product ->
                product.sku in match.posting.markableProductIds &&
                    (draft(match).products[product.sku]?.dataMatrixCodes?.size ?: 0) < product.quantity
            } ?: error("\u0412\u0441\u0435 \u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u044b\u0435 \u0443\u0447\u0435\u0431\u043d\u044b\u0435 \u041a\u0418\u0417 \u0443\u0436\u0435 \u0441\u0447\u0438\u0442\u0430\u043d\u044b.")
            // The serial is the next mark number for this product; for example, one stored mark
            // gives serial 2, so successive generated demo marks get distinct serials.
            val serial = (draft(match).products[product.sku]?.dataMatrixCodes?.size ?: 0) + 1
            scanDataMatrix(DemoData.mark(product.sku, serial), product, match)
        }.onFailure {
            message = it.message ?: "Все учебные КИЗ уже считаны."
        }
    }

    /**
     * Runs a demo step on the current draft. On success it clears lastError and publishes the
     * draft; on failure it only sets message and does not publish the draft.
     */
    private fun demoAction(match: OrderMatch, action: (AssemblyDraft) -> Unit) {
        runCatching {
            DemoData.requireMatch(match)
            val assemblyDraft = draft(match)
            action(assemblyDraft)
            assemblyDraft.lastError = null
            publishDraft(match, assemblyDraft)
        }.onFailure { message = it.message }
    }

    /**
     * The demo takes the posting's markable set as verified, and requiredMarkSkus keeps using that
     * set after this step.
     */
    private fun demoPreflight(match: OrderMatch) = demoAction(match) { assemblyDraft ->
        assemblyDraft.verifiedRequiredMarkSkus = match.posting.markableProductIds
        assemblyDraft.ozonPhase = "Учебная проверка завершена локально · Ozon не вызывался"
    }

    private fun demoValidate(match: OrderMatch) = demoAction(match) { assemblyDraft ->
        check(assemblyDraft.verifiedRequiredMarkSkus != null) { "Сначала выполните учебную проверку заказа." }
        // The demo validation needs a preflight and at least one mark on any product.
        check(assemblyDraft.products.values.any { it.dataMatrixCodes.isNotEmpty() }) { "Сначала подставьте учебный КИЗ." }
        assemblyDraft.ozonPhase = "Учебные КИЗ проверены локально · это не проверка в Ozon"
    }

    private fun demoAssemble(match: OrderMatch, onComplete: () -> Unit) = demoAction(match) { assemblyDraft ->
        check(assemblyDraft.resultPostingNumbers == null) { "Учебное отправление уже собрано." }
        check(assemblyDraft.verifiedRequiredMarkSkus != null) { "Сначала выполните учебную проверку заказа." }
        check(isReady(match)) { "Не все товары и обязательные КИЗ считаны. Подставьте недостающий учебный код." }
        // The demo result is the posting's own number, which demoLabel and loadDemo read as
        // "assembled".
        assemblyDraft.resultPostingNumbers = listOf(match.posting.postingNumber)
        assemblyDraft.ozonPhase = "Учебная сборка завершена · образец этикетки готов"
        assemblyDraft.labelPath = SampleLabel.pdf(getApplication<Application>(), match.posting.postingNumber).absolutePath
        // Removes the posting from the demo snapshot so it leaves the order list at once.
        snapshots["demo-ozon-local"]?.let { old ->
            snapshots["demo-ozon-local"] = old.copy(postings = old.postings.filterNot { it.postingNumber == match.posting.postingNumber })
        }
        usage.record(UsageEvent.DEMO_COMPLETE)
        onComplete()
    }

    private fun demoLabel(number: String, onReady: (File) -> Unit) {
        runCatching {
            // Rejects numbers that are not demo postings before any label is made.
            check(DemoData.postings().any { it.postingNumber == number })
            check(drafts["demo-ozon-local|$number"]?.resultPostingNumbers != null) { "Сначала завершите учебную сборку." }
            SampleLabel.pdf(getApplication<Application>(), number)
        }.onSuccess(onReady).onFailure { message = it.message }
    }

    private fun refreshLicenses() {
        // Iterates a copy of the seller list. Each seller gets its own IO job, and a failed check
        // leaves that seller's previous state in place.
        sellers.toList().forEach { seller ->
            viewModelScope.launch {
                runCatching { withContext(Dispatchers.IO) { refreshLicenseState(this@AppStore, seller) } }
                    .onSuccess { licenses[seller.clientId] = it }
            }
        }
    }

    fun licenseText(seller: Seller): String {
        if (isDemo) return "Учебный кабинет · без пробного периода"
        return licenses[seller.clientId]?.text() ?: "Проверяем доступ…"
    }

    /**
     * False while no state is known yet, because a null state never equals false.
     */
    fun licenseNeedsRenewal(seller: Seller): Boolean = !isDemo && licenses[seller.clientId]?.permitsNewAssembly() == false

    fun openLicenseHelp(seller: Seller) {
        licenseFeedback = null
        licenseHelp = seller
    }

    fun showError(error: Throwable) {
        // License failures open the help dialog for that seller instead of showing a plain
        // message.
        if (error is LicenseAccessException) openLicenseHelp(error.seller)
        else message = error.message
    }

    fun recheckLicense(seller: Seller) {
        if (isDemo) return
        // Only one recheck runs at a time; a second call while one is in flight does nothing.
        if (checkingLicense) return
        checkingLicense = true
        licenseFeedback = null
        viewModelScope.launch {
            try {
                val state = withContext(Dispatchers.IO) { recheckLicenseState(this@AppStore, seller) }
                licenses[seller.clientId] = state
                licenseFeedback = if (state.permitsNewAssembly()) {
                    "Доступ активен. Можно продолжить сборку."
                } else {
                    "Доступ пока не активен. Если только что оплатили, подождите минуту и проверьте ещё раз."
                }
            } catch (e: Exception) {
                // Coroutine cancellation is rethrown rather than reported as a failed check;
                // finally still clears checkingLicense.
                if (e is CancellationException) throw e
                licenseFeedback = "Не удалось проверить доступ. Проверьте интернет и попробуйте ещё раз."
            } finally {
                checkingLicense = false
            }
        }
    }

    /**
     * An assembly touched within the last 24 hours may continue without a new
     * license decision; otherwise the cached license state must permit it.
     */
    private fun requireLicense(seller: Seller, assemblyStartedAt: Long? = null) {
        if (isDemo) {
            check(seller.clientId == "demo-ozon-local")
            return
        }
        // A live check refuses the demo seller id.
        check(seller.clientId != "demo-ozon-local")
        // One day in milliseconds is 24 × 60 × 60 × 1000 = 86 400 000. A draft last updated 3
        // hours ago passes without a license look-up; one updated 25 hours ago falls through to
        // the cached license check.
        val oneDay = 24L * 60L * 60L * 1000L
        if (assemblyStartedAt?.let { it >= System.currentTimeMillis() - oneDay } == true) return
        // The cached state may be null when no check has finished yet; a refusal throws
        // LicenseAccessException, which showError turns into the help dialog.
        if (!licenseClient.permitsAfterTemporaryFailure(licenses[seller.clientId])) {
            throw LicenseAccessException(seller)
        }
    }

    private fun loadSellers() {
        runCatching {
            // A missing entry reads as an empty array. A malformed one stops the loop and sets a
            // message, and sellers added before the failure stay in the list.
            val array = JSONArray(metadata.getString("items", "[]"))
            repeat(array.length()) { i ->
                val item = array.getJSONObject(i)
                // inn is optional and reads as an empty string when it is absent.
                sellers += Seller(item.getString("clientId"), item.getString("name"), item.optString("inn"))
            }
        }.onFailure {
            message = "Сохранённые кабинеты не удалось прочитать. Добавьте их заново."
        }
    }

    /**
     * Rewrites the whole seller list; apply() saves asynchronously.
     */
    internal fun persist() {
        val array = JSONArray()
        sellers.forEach { seller ->
            array.put(JSONObject()
                .put("clientId", seller.clientId)
                .put("name", seller.name)
                .put("inn", seller.inn))
        }
        metadata.edit().putString("items", array.toString()).apply()
    }

    /**
     * loadDrafts, loadDemo, demoLabel and downloadCompletedLabel build this same key by hand, so
     * changing the format means changing all of them.
     */
    private fun draftKey(match: OrderMatch) = "${match.seller.clientId}|${match.posting.postingNumber}"

    /**
     * Returns the stored draft through detached(), or a new empty draft; callers change the result
     * and must publish it to make the change visible and saved.
     */
    fun draft(match: OrderMatch): AssemblyDraft {
        val stored = drafts[draftKey(match)]
        return stored?.detached() ?: AssemblyDraft(match.seller.clientId, match.posting.postingNumber)
    }

    private fun loadDrafts() {
        runCatching {
        // A parse error stops the restore; drafts restored before the error stay in the map.
        val array = JSONArray(metadata.getString("drafts", "[]"))
        repeat(array.length()) { index ->
            val json = array.getJSONObject(index)
            // A missing updatedAt defaults to now, which restarts the 24-hour window that
            // requireLicense checks. A null results field keeps the draft unassembled; any array
            // marks it as having results, and completedDrafts skips empty ones.
            val restored = AssemblyDraft(
                sellerId = json.getString("sellerId"),
                postingNumber = json.getString("postingNumber"),
                updatedAt = json.optLong("updatedAt", System.currentTimeMillis()),
                ozonPhase = json.optionalText("ozonPhase"),
                resultPostingNumbers = json.optJSONArray("results")?.let { array ->
                    List(array.length()) { i -> array.getString(i) }
                },
                labelPath = json.optionalText("labelPath"),
                lastError = json.optionalText("lastError"),
                verifiedRequiredMarkSkus = json.optJSONArray("verified")?.let { array ->
                    List(array.length()) { i -> array.getLong(i) }.toSet()
                }
            )
            val products = json.optJSONArray("products") ?: JSONArray()
            repeat(products.length()) { productIndex ->
                val productJson = products.getJSONObject(productIndex)
                val product = AssemblyProductDraft(productJson.getLong("sku"))
                val barcodes = productJson.optJSONArray("scanned") ?: JSONArray()
                repeat(barcodes.length()) { i -> product.scannedBarcodes.add(barcodes.getString(i)) }
                val marks = productJson.optJSONArray("marks") ?: JSONArray()
                repeat(marks.length()) { i -> product.dataMatrixCodes.add(marks.getString(i)) }
                restored.products[product.sku] = product
            }
            // Live drafts not yet assembled lose their preflight result, so the Ozon check must be
            // repeated after a restart before assemble accepts them.
            if (!isDemo && restored.resultPostingNumbers == null) restored.verifiedRequiredMarkSkus = null
            drafts["${restored.sellerId}|${restored.postingNumber}"] = restored
        }
        }
    }

    /**
     * Serialises every draft; null fields become JSONObject.NULL so that optionalText and
     * optJSONArray read them back as null.
     */
    private fun persistDrafts() {
        val array = JSONArray()
        drafts.values.forEach { draft ->
            val products = JSONArray()
            draft.products.values.forEach { product ->
                products.put(JSONObject()
                    .put("sku", product.sku)
                    .put("scanned", JSONArray(product.scannedBarcodes))
                    .put("marks", JSONArray(product.dataMatrixCodes)))
            }
            array.put(JSONObject()
                .put("sellerId", draft.sellerId)
                .put("postingNumber", draft.postingNumber)
                .put("updatedAt", draft.updatedAt)
                .put("ozonPhase", draft.ozonPhase ?: JSONObject.NULL)
                .put("results", draft.resultPostingNumbers?.let(::JSONArray) ?: JSONObject.NULL)
                .put("labelPath", draft.labelPath ?: JSONObject.NULL)
                .put("lastError", draft.lastError ?: JSONObject.NULL)
                .put("verified", draft.verifiedRequiredMarkSkus?.toList()?.let(::JSONArray) ?: JSONObject.NULL)
                .put("products", products))
        }
        // The whole draft list is rewritten on each save.
        metadata.edit().putString("drafts", array.toString()).apply()
    }

    fun add(clientId: String, apiKey: String, onSuccess: () -> Unit) {
        if (isDemo) {
            message = "Сначала выйдите из демонстрации через «Подключить свой магазин»."
            return
        }
        // Inputs are trimmed first, so " 12345 " becomes "12345"; the id must then be all digits,
        // and the key must be non-blank with no line breaks.
        val cleanClientId = clientId.trim()
        val cleanApiKey = apiKey.trim()
        if (cleanClientId.isBlank() || !cleanClientId.all(Char::isDigit) || cleanApiKey.isBlank() ||
            cleanApiKey.any { it == '\n' || it == '\r' }) {
            message = "Введите числовой Client ID и API-Key."
            return
        }
        // Validation runs before the busy check, so bad input always gets a message.
        if (busy) return
        usage.record(UsageEvent.KEY_CHECK_START)
        busy = true
        viewModelScope.launch { AddSeller(cleanClientId, cleanApiKey, this@AppStore, onSuccess).run() }
    }

    fun remove(seller: Seller) {
        if (isDemo) {
            // In the demo, removing the demo seller resets the demo instead.
            resetDemo()
            return
        }
        if (busy) return
        // Drops the stored credentials and the seller's cached data, then saves the shorter seller
        // list.
        credentials.remove(seller.clientId)
        sellers.remove(seller)
        snapshots.remove(seller.clientId)
        readyLabelPostings.remove(seller.clientId)
        readyLabelFailures.remove(seller.clientId)
        failures.remove(seller.clientId)
        persist()
    }

    fun refresh() {
        if (isDemo) {
            message = "Учебные заказы уже загружены. Для сброса нажмите «Начать заново»."
            return
        }
        if (busy || sellers.isEmpty()) return
        // License states refresh in their own coroutines alongside the snapshot loop below.
        refreshLicenses()
        busy = true
        viewModelScope.launch {
            // Sellers are fetched one after another on IO; a failure for one seller does not stop
            // the others.
            sellers.toList().forEach { seller ->
                runCatching {
                    withContext(Dispatchers.IO) { refreshSnapshot(seller, this@AppStore) }
                }.onSuccess { (snapshot, labels, labelError) ->
                    snapshots[seller.clientId] = snapshot
                    // A null labels value means the ready-label fetch failed while the snapshot
                    // succeeded; its error text is kept for that seller.
                    if (labels != null) {
                        readyLabelPostings[seller.clientId] = labels
                        readyLabelFailures.remove(seller.clientId)
                    } else {
                        readyLabelPostings.remove(seller.clientId)
                        readyLabelFailures[seller.clientId] =
                            labelError?.message ?: "Не удалось загрузить готовые этикетки."
                    }
                    failures.remove(seller.clientId)
                }.onFailure {
                    // Cancellation is rethrown out of onFailure, so the loop stops instead of
                    // recording a failure.
                    if (it is CancellationException) throw it
                    // On failure all cached data for the seller is dropped, so old orders are not
                    // shown next to the error.
                    snapshots.remove(seller.clientId)
                    readyLabelPostings.remove(seller.clientId)
                    readyLabelFailures.remove(seller.clientId)
                    failures[seller.clientId] = it.message ?: "Не удалось обновить кабинет."
                }
            }
            busy = false
        }
    }

    fun matches(query: String): List<OrderMatch> {
        // An empty query lists every posting; otherwise a posting matches on its exact number or
        // on any product that ProductSearch matches together with that product's barcodes.
        val q = ProductSearch.normalize(query)
        // Results are sorted by shipment date ascending, with undated postings first as "", and
        // then by id.
        return sellers.flatMap { seller ->
            val snapshot = snapshots[seller.clientId]
            snapshot?.postings.orEmpty()
                .filter { posting ->
                    q.isEmpty() || posting.postingNumber == q || posting.products.any { product ->
                        ProductSearch.matches(q, product, snapshot?.barcodes.orEmpty()[product.sku].orEmpty())
                    }
                }
                .map { OrderMatch(seller, it) }
        }.sortedWith(compareBy({ it.posting.shipmentDate ?: "" }, { it.id }))
    }

    fun barcodeDiagnostic(query: String): String? {
        val q = ProductSearch.normalize(query)
        // Only 13-digit codes get a diagnostic; for example, a 12-digit code returns null.
        if (q.length != 13 || !q.all(Char::isDigit)) return null
        // Collects the distinct barcodes across all snapshots; the message reports whether the
        // scan is among them and how many there are.
        val known = snapshots.values.flatMap { it.barcodes.values.flatten() }.toSet()
        return if (q in known) {
            "Считан EAN-13: $q. Этот код получен из Ozon."
        } else {
            "Считан EAN-13: $q. Среди ${known.size} штрихкодов, полученных из Ozon, такого кода нет."
        }
    }

    /**
     * Newest shipment date first; undated postings sort last because compareBy ranks null lowest.
     */
    fun readyLabelMatches(): List<OrderMatch> =
        sellers.flatMap { seller ->
            readyLabelPostings[seller.clientId].orEmpty().map { OrderMatch(seller, it) }
        }.sortedWith(compareByDescending<OrderMatch> { it.posting.shipmentDate }.thenByDescending { it.id })

    /**
     * Drafts with at least one result posting number, most recently updated first.
     */
    fun completedDrafts(): List<AssemblyDraft> =
        drafts.values
            .filter { !it.resultPostingNumbers.isNullOrEmpty() }
            .sortedByDescending { it.updatedAt }

    /**
     * Live completed drafts that still hold marks; the demo list is always empty.
     */
    fun pendingWithdrawals(): List<AssemblyDraft> =
        (if (isDemo) emptyList() else completedDrafts()).filter { draft ->
            draft.products.values.any { it.dataMatrixCodes.isNotEmpty() }
        }

    /**
     * Falls back to "Client ID <id>" when the seller is no longer connected.
     */
    fun sellerName(id: String) = sellers.firstOrNull { it.clientId == id }?.name ?: "Client ID $id"

    /**
     * Fails when the seller has no snapshot, when no posting product matches the code, or when
     * every matching product is fully scanned; for example, a product with quantity 2 and 2 scans
     * drops out.
     */
    fun productCandidates(code: String, match: OrderMatch): List<Product> {
        val snapshot = snapshots[match.seller.clientId]
            ?: error("\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 \u043a\u0430\u0431\u0438\u043d\u0435\u0442.")
        val suitable = match.posting.products.filter { product ->
            ProductSearch.matches(code, product, snapshot.barcodes[product.sku].orEmpty())
        }
        check(suitable.isNotEmpty()) { "\u042d\u0442\u043e\u0442 \u0448\u0442\u0440\u0438\u0445\u043a\u043e\u0434 \u043d\u0435 \u043e\u0442\u043d\u043e\u0441\u0438\u0442\u0441\u044f \u043a \u0442\u043e\u0432\u0430\u0440\u0430\u043c \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f." }
        val assemblyDraft = draft(match)
        val available = suitable.filter { product ->
            (assemblyDraft.products[product.sku]?.scannedBarcodes?.size ?: 0) < product.quantity
        }
        check(available.isNotEmpty()) { "\u041d\u0443\u0436\u043d\u043e\u0435 \u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u044d\u0442\u043e\u0433\u043e \u0442\u043e\u0432\u0430\u0440\u0430 \u0443\u0436\u0435 \u043e\u0442\u0441\u043a\u0430\u043d\u0438\u0440\u043e\u0432\u0430\u043d\u043e." }
        return available
    }

    fun scanProduct(code: String, match: OrderMatch) {
        // With more than one candidate, the caller must pick the product and use the
        // three-argument overload.
        val candidates = productCandidates(code, match)
        check(candidates.size == 1) { "\u0428\u0442\u0440\u0438\u0445\u043a\u043e\u0434 \u043e\u0442\u043d\u043e\u0441\u0438\u0442\u0441\u044f \u043a \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u0438\u043c \u043f\u043e\u0437\u0438\u0446\u0438\u044f\u043c. \u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043d\u0443\u0436\u043d\u044b\u0439 \u0442\u043e\u0432\u0430\u0440." }
        scanProduct(code, candidates.single(), match)
    }

    fun scanProduct(code: String, product: Product, match: OrderMatch) {
        if (isDemo) {
            DemoData.requireMatch(match)
            require(product in match.posting.products)
        }
        // Re-checks the chosen product against the code and the remaining quantity, so a product
        // picked from an older candidate list cannot go over its quantity.
        require(product in productCandidates(code, match)) { "\u042d\u0442\u043e\u0442 \u0442\u043e\u0432\u0430\u0440 \u043d\u0435 \u043e\u0442\u043d\u043e\u0441\u0438\u0442\u0441\u044f \u043a \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044e." }
        val key = draftKey(match)
        val assemblyDraft = draft(match)
        // An empty draft passes no start time, so its first scan needs a license that permits
        // assembly; later scans within 24 hours of the last update skip that check.
        requireLicense(match.seller, assemblyDraft.updatedAt.takeIf { assemblyDraft.products.isNotEmpty() })
        val assemblyProduct = assemblyDraft.products.getOrPut(product.sku) { AssemblyProductDraft(product.sku) }
        check(assemblyProduct.scannedBarcodes.size < product.quantity) {
            "Нужное количество этого товара уже отсканировано."
        }
        // Stores the normalised form of the code, the same form that ProductSearch.normalize gives
        // the search query.
        assemblyProduct.scannedBarcodes += ProductSearch.normalize(code)
        assemblyDraft.updatedAt = System.currentTimeMillis()
        // A new draft copy with a new product map goes into the state map before saving.
        drafts[key] = assemblyDraft.copy(products = assemblyDraft.products.toMutableMap())
        persistDrafts()
    }

    fun scanDataMatrix(raw: String, product: Product, match: OrderMatch) {
        if (isDemo) {
            DemoData.requireMatch(match)
            require(product in match.posting.products)
            DemoRules.validateMark(raw, DemoData.gtin(product.sku))
        }
        // The mark must contain a GTIN that GS1DataMatrix can extract.
        check(GS1DataMatrix.gtin14(raw) != null) { "Не найден GTIN в DataMatrix." }
        // The raw string must not appear in any draft of any seller, completed drafts included.
        check(drafts.values.flatMap { it.products.values }.flatMap { it.dataMatrixCodes }
            .none { it == raw }) { "Этот КИЗ уже использован в черновике сборки." }
        val key = draftKey(match)
        val assemblyDraft = draft(match)
        requireLicense(match.seller, assemblyDraft.updatedAt.takeIf { assemblyDraft.products.isNotEmpty() })
        val assemblyProduct = assemblyDraft.products.getOrPut(product.sku) {
            AssemblyProductDraft(product.sku)
        }
        // At most one mark per unit; for example, quantity 3 allows 3 marks.
        check(assemblyProduct.dataMatrixCodes.size < product.quantity) {
            "Все КИЗ для этой позиции уже считаны."
        }
        assemblyProduct.dataMatrixCodes += raw
        assemblyDraft.updatedAt = System.currentTimeMillis()
        drafts[key] = assemblyDraft.copy(products = assemblyDraft.products.toMutableMap())
        persistDrafts()
    }

    fun clearDraft(match: OrderMatch) {
        val key = draftKey(match)
        // Assembled drafts cannot be cleared, because their marks are kept for export.
        check(drafts[key]?.resultPostingNumbers == null) {
            "\u0421\u043e\u0431\u0440\u0430\u043d\u043d\u044b\u0439 \u0437\u0430\u043a\u0430\u0437 \u0438 \u0435\u0433\u043e \u041a\u0418\u0417 \u043d\u0435\u043b\u044c\u0437\u044f \u0443\u0434\u0430\u043b\u0438\u0442\u044c."
        }
        drafts.remove(key)
        persistDrafts()
    }

    /**
     * Before a preflight the posting's markable products are used.  After a live
     * preflight every product needs a mark; only the demo keeps the verified set.
     */
    fun requiredMarkSkus(match: OrderMatch): Set<Long> {
        val verified = draft(match).verifiedRequiredMarkSkus
        return when {
            // For example, with products of SKU 1 and 2 where only 1 is markable: before a
            // preflight the result is {1}; after a live preflight it is {1, 2}; after a demo
            // preflight it is the stored set.
            !isDemo && verified != null -> match.posting.products.map { it.sku }.toSet()
            verified != null -> verified
            else -> match.posting.markableProductIds
        }
    }

    fun isReady(match: OrderMatch): Boolean {
        val assemblyDraft = draft(match)
        val required = requiredMarkSkus(match)
        // all() is true on an empty product list, so a posting with no products counts as ready.
        return match.posting.products.all { product ->
            val assemblyProduct = assemblyDraft.products[product.sku]
            DemoRules.ready(
                quantity = product.quantity,
                scanned = assemblyProduct?.scannedBarcodes?.size ?: 0,
                marked = assemblyProduct?.dataMatrixCodes?.size ?: 0,
                markRequired = product.sku in required
            )
        }
    }

    fun preflight(match: OrderMatch) {
        if (isDemo) {
            demoPreflight(match)
            return
        }
        // Live checks go through runFulfillment, which locks on fulfillingId and publishes the
        // phase text first.
        runFulfillment(match, "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c \u0437\u0430\u043a\u0430\u0437 \u0431\u0435\u0437 \u0441\u0431\u043e\u0440\u043a\u0438\u2026") { api, assemblyDraft ->
            verifyPostingWithOzon(api, assemblyDraft, match, this)
        }
    }

    fun validateScannedKiz(match: OrderMatch) {
        if (isDemo) {
            demoValidate(match)
            return
        }
        runFulfillment(match, "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c \u0441\u0447\u0438\u0442\u0430\u043d\u043d\u044b\u0435 \u041a\u0418\u0417 \u0432 Ozon\u2026") { api, assemblyDraft ->
            KizValidationBlock(match).invoke(api, assemblyDraft)
        }
    }

    fun assemble(match: OrderMatch, onComplete: () -> Unit = {}) {
        if (isDemo) {
            demoAssemble(match, onComplete)
            return
        }
        runFulfillment(match, "\u0415\u0449\u0451 \u0440\u0430\u0437 \u043f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c \u0437\u0430\u043a\u0430\u0437 \u0432 Ozon\u2026", onComplete) { api, assemblyDraft ->
            requireLicense(match.seller, assemblyDraft.updatedAt.takeIf { assemblyDraft.products.isNotEmpty() })
            check(!match.posting.isMultibox && match.posting.multiBoxQty <= 1) {
                "Многоместная сборка заблокирована: нужна раскладка по коробкам."
            }
            check(assemblyDraft.verifiedRequiredMarkSkus != null) {
                "Сначала выполните безопасную проверку заказа."
            }
            // The posting is fetched again, so its status and contents are compared with what was
            // scanned before anything changes in Ozon.
            val freshBefore = api.freshPosting(match.posting.postingNumber)
            ensureSameFresh(freshBefore, match.posting)
            ensureComplete(assemblyDraft, freshBefore)
            // ensureComplete has already failed for any product without a draft entry, so !! finds
            // one here; only the fresh posting's markable products send marks.
            val requiredMarks = freshBefore.products
                .filter { it.sku in freshBefore.markableProductIds }
                .associate { product -> product.sku to assemblyDraft.products[product.sku]!!.dataMatrixCodes.toList() }
            // Marks are validated, bound to exemplars and awaited before shipping; each phase is
            // published first, so the last reached phase is saved if a later call fails.
            if (requiredMarks.isNotEmpty()) {
                assemblyDraft.ozonPhase = "Проверяем КИЗ в Ozon…"
                publishDraft(match, assemblyDraft)
                api.validate(freshBefore.postingNumber, requiredMarks)
                assemblyDraft.ozonPhase = "Привязываем КИЗ к товарам…"
                publishDraft(match, assemblyDraft)
                val exemplars = api.createExemplars(freshBefore.postingNumber)
                api.setMarks(freshBefore, requiredMarks, exemplars)
                api.waitUntilShippable(freshBefore.postingNumber)
            }
            assemblyDraft.ozonPhase = "Собираем отправление в Ozon…"
            publishDraft(match, assemblyDraft)
            val postingNumbers = api.ship(freshBefore)
            // The ship call may return several posting numbers; the first one is verified, or the
            // original number if the list is empty.
            val labelNumber = postingNumbers.firstOrNull() ?: freshBefore.postingNumber
            api.verifyShipped(labelNumber)
            // Results are stored only after verifyShipped succeeds; FulfillmentRunner then
            // publishes the draft.
            assemblyDraft.resultPostingNumbers = postingNumbers
            val retainedCodes = assemblyDraft.products.values.sumOf { it.dataMatrixCodes.size }
            assemblyDraft.ozonPhase = "Собрано в Ozon · КИЗ сохранены: $retainedCodes"
            // Drops the shipped posting from the cached snapshot, so it leaves the order list
            // without a refresh.
            snapshots[match.seller.clientId]?.let { old ->
                snapshots[match.seller.clientId] = old.copy(
                    postings = old.postings.filterNot { it.postingNumber == freshBefore.postingNumber }
                )
            }
        }
    }

    fun downloadLabel(match: OrderMatch, onReady: (File) -> Unit) {
        if (isDemo) {
            DemoData.requireMatch(match)
            demoLabel(match.posting.postingNumber, onReady)
            return
        }
        val assemblyDraft = draft(match)
        val postings = assemblyDraft.resultPostingNumbers
        // Labels are fetched only for drafts that have result numbers.
        if (postings == null) {
            message = "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0441\u043e\u0431\u0435\u0440\u0438\u0442\u0435 \u0437\u0430\u043a\u0430\u0437 \u0432 Ozon."
            return
        }
        // Ignored while another fulfilment or label job runs.
        if (fulfillingId != null) return
        fulfillingId = match.id
        viewModelScope.launch { DownloadLabelAndPublish(match, this@AppStore, postings, assemblyDraft, onReady).run() }
    }

    fun downloadCompletedLabel(draft: AssemblyDraft, onReady: (File) -> Unit) {
        if (isDemo) {
            check(draft.sellerId == "demo-ozon-local")
            demoLabel(draft.postingNumber, onReady)
            return
        }
        val postings = draft.resultPostingNumbers ?: run {
            message = "\u0414\u043b\u044f \u044d\u0442\u043e\u0433\u043e \u0437\u0430\u043a\u0430\u0437\u0430 \u043d\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d \u043d\u043e\u043c\u0435\u0440 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f."
            return
        }
        // The onSaved callback reloads the latest stored draft, so changes published in the
        // meantime are kept while the label path and phase are attached.
        downloadLabelFile(draft.sellerId, draft.postingNumber, postings, onReady) { file ->
            // Keep the completed order's retained KIZ codes; only attach its label.
            val key = "${draft.sellerId}|${draft.postingNumber}"
            drafts[key]?.detached()?.let { latest ->
                latest.labelPath = file.absolutePath
                latest.ozonPhase = "Этикетка готова"
                latest.lastError = null
                latest.updatedAt = System.currentTimeMillis()
                drafts[key] = latest.copy(products = latest.products.toMutableMap())
                persistDrafts()
            }
        }
    }

    fun downloadExistingLabel(match: OrderMatch, onReady: (File) -> Unit) {
        if (isDemo) {
            demoLabel(match.posting.postingNumber, onReady)
            return
        }
        // Only postings already in awaiting_deliver status have a label to fetch.
        if (match.posting.status != "awaiting_deliver") {
            message = "\u042d\u0442\u0438\u043a\u0435\u0442\u043a\u0430 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430 \u0442\u043e\u043b\u044c\u043a\u043e \u0434\u043b\u044f \u0443\u0436\u0435 \u0441\u043e\u0431\u0440\u0430\u043d\u043d\u043e\u0433\u043e \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f."
            return
        }
        downloadLabelFile(match.seller.clientId, match.posting.postingNumber, listOf(match.posting.postingNumber), onReady)
    }

    /**
     * Downloads the label file for the given posting numbers under the seller's Client ID.
     */
    private fun downloadLabelFile(
        sellerId: String,
        displayNumber: String,
        postingNumbers: List<String>,
        onReady: (File) -> Unit,
        onSaved: (File) -> Unit = {}
    ) {
        // fulfillingId becomes "sellerId:displayNumber", which blocks other fulfilment and label
        // jobs while it is set.
        if (fulfillingId != null) return
        fulfillingId = "$sellerId:$displayNumber"
        viewModelScope.launch { downloadLabelFileAndNotify(sellerId, this@AppStore, postingNumbers, displayNumber, onSaved, onReady) }
    }

    fun exportPendingWithdrawals(onReady: (File) -> Unit) {
        if (isDemo) {
            message = "\u0423\u0447\u0435\u0431\u043d\u044b\u0435 \u041a\u0418\u0417 \u043d\u0435 \u044d\u043a\u0441\u043f\u043e\u0440\u0442\u0438\u0440\u0443\u044e\u0442\u0441\u044f \u0432 \u0427\u0435\u0441\u0442\u043d\u044b\u0439 \u0437\u043d\u0430\u043a."
            return
        }
        val draftsWithMarks = pendingWithdrawals()
        if (draftsWithMarks.isEmpty()) {
            message = "\u041d\u0435\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0445 \u041a\u0418\u0417 \u0434\u043b\u044f \u0432\u044b\u0432\u043e\u0434\u0430 \u0438\u0437 \u043e\u0431\u043e\u0440\u043e\u0442\u0430."
            return
        }
        runCatching {
            val items = JSONArray()
            // One JSON item per mark; unit numbers restart at 1 for each product, so two marks
            // give units 1 and 2.
            draftsWithMarks.forEach { draft ->
                draft.products.values.forEach { product ->
                    product.dataMatrixCodes.forEachIndexed { index, code ->
                        items.put(JSONObject()
                            .put("seller_client_id", draft.sellerId)
                            .put("posting_number", draft.postingNumber)
                            .put("sku", product.sku)
                            .put("unit", index + 1)
                            .put("data_matrix", code)
                            .put("reason", "Дистанционная продажа"))
                    }
                }
            }
            // Files go to the app-private exports folder and are named with the current time in
            // milliseconds, so each export normally gets a new name.
            val directory = File(getApplication<Application>().filesDir, "exports").apply { mkdirs() }
            val file = File(
                directory,
                "КИЗ-для-Честного-знака-${System.currentTimeMillis()}.json"
            )
            // Written as UTF-8 JSON, pretty-printed with a two-space indent.
            file.writeText(items.toString(2), Charsets.UTF_8)
            file
        }.onSuccess(onReady)
            .onFailure {
                message = it.message ?: "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0437\u0434\u0430\u0442\u044c \u0444\u0430\u0439\u043b \u041a\u0418\u0417."
            }
    }

    private fun runFulfillment(
        match: OrderMatch,
        initialPhase: String,
        onComplete: () -> Unit = {},
        block: suspend (OzonFulfillmentApi, AssemblyDraft) -> Unit
    ) {
        // Only live mode may get here; demo actions go through demoAction instead.
        check(!isDemo) { "Сетевые действия недоступны в демонстрации." }
        // A second job while one is running is ignored without a message.
        if (fulfillingId != null) return
        val assemblyDraft = draft(match)
        fulfillingId = match.id
        // The starting phase is published before the coroutine starts, so it shows at once;
        // FulfillmentRunner publishes the final state and clears fulfillingId.
        assemblyDraft.ozonPhase = initialPhase
        assemblyDraft.lastError = null
        publishDraft(match, assemblyDraft)
        viewModelScope.launch { FulfillmentRunner(match, this@AppStore, block, assemblyDraft, onComplete).run() }
    }

    /**
     * Stamps the time, stores a copy with a new product map whose product drafts are the same
     * objects, and saves all drafts.
     */
    internal fun publishDraft(match: OrderMatch, draft: AssemblyDraft) {
        draft.updatedAt = System.currentTimeMillis()
        drafts[draftKey(match)] = draft.copy(products = draft.products.toMutableMap())
        persistDrafts()
    }

    internal fun ensureSameFresh(fresh: Posting, old: Posting) {
        // Only postings still awaiting packaging may be assembled.
        check(fresh.status == "awaiting_packaging") {
            "Статус заказа уже изменился: ${fresh.status}."
        }
        // Compares maps of SKU to quantity; for example, the same SKU with quantity 2 now against
        // 1 when it was scanned fails the check.
        val freshItems = fresh.products.associate { it.sku to it.quantity }
        val oldItems = old.products.associate { it.sku to it.quantity }
        check(freshItems == oldItems) {
            "Состав заказа изменился. Обновите кабинет и пересканируйте товары."
        }
    }

    private fun ensureComplete(draft: AssemblyDraft, posting: Posting) {
        posting.products.forEach { product ->
            val draftProduct = draft.products[product.sku]
            // Both counts must equal the quantity exactly, so here every product, markable or not,
            // needs one barcode and one mark per unit.
            check(draftProduct != null && draftProduct.scannedBarcodes.size == product.quantity) {
                "Не отсканировано нужное количество «${product.name}»."
            }
            check(draftProduct.dataMatrixCodes.size == product.quantity) {
                "Для «${product.name}» нужен отдельный КИЗ на каждую единицу, чтобы сохранить его для Честного знака."
            }
        }
    }

}
