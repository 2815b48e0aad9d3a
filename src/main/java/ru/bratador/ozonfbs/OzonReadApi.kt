/*
 * Reads seller details, FBS postings and product barcodes from the Ozon Seller API without
 * changing anything there. Every public method sends a JSON body through post, which attaches the
 * credentials, turns any non-2xx status into an error with advice text and returns the parsed JSON
 * object. Posting responses are converted by parsePosting, and ids and id accept identifiers sent
 * as either numbers or numeric strings. The barcodes method takes postings that were already read
 * and chains three lookups: offer ids to product ids, product ids to info barcodes, and the same
 * ids to attribute barcodes. The only state kept between calls is the pair of credentials.
 */
package ru.bratador.ozonfbs

import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * The credentials live as long as the object and go out as headers on each request; apiKey is also
 * masked in error details.
 */
class OzonReadApi(private val clientId: String, private val apiKey: String) {
    /** All unfulfilled postings awaiting packaging; gives up once 100 000 postings have been read in one refresh. */
    fun postings(): List<Posting> {
        // The window is computed once, so every cursor page is requested with the same filter.
        val cutoffFrom = Instant.now().minus(30, ChronoUnit.DAYS).toString()
        val cutoffTo = Instant.now().plus(30, ChronoUnit.DAYS).toString()
        val seenCursors = LinkedHashSet<String>()
        // Keyed by posting number, so a posting that appears on two pages is kept once; the later
        // copy replaces the value but keeps its first position.
        val postings = LinkedHashMap<String, Posting>()
        var cursor = ""
        // Counts raw items, including ones that are filtered out or duplicated, so the cap is
        // reached after 1000 full pages of 100.
        var loaded = 0
        do {
            val body = JSONObject().put("sort_dir", "asc").put("filter", JSONObject().put("cutoff_from", cutoffFrom).put("cutoff_to", cutoffTo).put("status", JSONArray().put("awaiting_packaging"))).put("limit", 100).put("cursor", cursor)
                .put("with", JSONObject().put("analytics_data", false).put("barcodes", true).put("financial_data", false).put("legal_info", false).put("translit", false))
            val result = post("/v4/posting/fbs/unfulfilled/list", body)
            val items = result.optJSONArray("postings") ?: JSONArray()
            (0 until items.length()).map { items.getJSONObject(it) }.map(::parsePosting).filter { it.status == "awaiting_packaging" }.forEach { postings[it.postingNumber] = it }
            loaded += items.length()
            // A missing has_next counts as false, so such a response ends paging with what has
            // been collected.
            if (!result.optBoolean("has_next", false)) return postings.values.toList()
            // A non-final page with no items would give no progress, so the read fails rather than
            // return a partial list.
            if (items.length() == 0) throw IllegalStateException("Ozon вернул пустую промежуточную страницу. Полный список не загружен.")
            cursor = result.optString("cursor")
            // A blank or already seen cursor would loop forever.
            if (cursor.isBlank() || !seenCursors.add(cursor)) throw IllegalStateException("Ozon повторил страницу. Полный список не загружен.")
        } while (loaded < 100_000)
        // Reached only when the loop ends with at least 100 000 items read and has_next still
        // true.
        throw IllegalStateException("Слишком много отправлений для одного обновления.")
    }

    /** Returns seller identity for these credentials. Uses POST /v1/seller/info. */
    fun seller(): Seller {
        val root = post("/v1/seller/info", JSONObject())
        // Accepts the seller object either wrapped in result or at the top level.
        val result = root.optJSONObject("result") ?: root
        val company = result.optJSONObject("company") ?: JSONObject()
        // Takes the first non-blank of three candidates in order; for example, a blank name with
        // company_name set uses company_name.
        val name = sequenceOf(result.optString("name"), result.optString("company_name"), company.optString("name"))
            .firstNotNullOfOrNull { it.takeIf(String::isNotBlank) }
            ?: throw IllegalStateException("Ozon не вернул название продавца. Кабинет не добавлен.")
        // Unlike the name, a missing INN is not an error, and the value may be blank.
        val inn = result.optString("inn").takeIf(String::isNotBlank) ?: company.optString("inn")
        // The seller is identified by the configured clientId, not by a value from the response.
        return Seller(clientId, name, inn)
    }

    /** Returns FBS postings awaiting delivery; uses POST /v4/posting/fbs/list and does not write anything. */
    fun readyForDeliveryPostings(): List<Posting> {
        // Reads a single page of at most 20 postings, newest first, with no cursor paging, so
        // further matches are not returned.
        val body = JSONObject()
            .put("sort_dir", "desc")
            .put("filter", JSONObject().put("since", Instant.now().minus(30, ChronoUnit.DAYS).toString()).put("to", Instant.now().plus(14, ChronoUnit.DAYS).toString()).put("status", JSONArray().put("awaiting_deliver")))
            .put("limit", 20).put("cursor", "")
            .put("with", JSONObject().put("analytics_data", false).put("barcodes", false).put("financial_data", false).put("legal_info", false).put("translit", false))
        val items = post("/v4/posting/fbs/list", body).optJSONArray("postings") ?: JSONArray()
        // Postings whose parsed status is not awaiting_deliver are dropped.
        return (0 until items.length()).map { items.getJSONObject(it) }.mapNotNull { item ->
            parsePosting(item).takeIf { it.status == "awaiting_deliver" }
        }
    }

    /** Collects barcodes per cart SKU from the product list, info and attributes of the carts' offers, inactive products included. */
    fun barcodes(postings: List<Posting>): Map<Long, Set<String>> {
        val cartProducts = postings.flatMap { it.products }
        // Blank offer ids are skipped, and sorting keeps the chunk contents the same for the same
        // carts.
        val cartOfferIds = cartProducts.map { it.offerId }.filter(String::isNotBlank).distinct().sorted()
        if (cartOfferIds.isEmpty()) return emptyMap()
        // An offer id that appears with several SKUs across postings maps to all of them.
        val skusByOffer = cartProducts.groupBy { it.offerId }.mapValues { entry -> entry.value.map { it.sku }.toSet() }
        // Response SKUs are accepted only if they are in this set, so every key in the result is a
        // cart SKU.
        val cartSkuValues = cartProducts.map { it.sku }.toSet()
        val offers = mutableListOf<Pair<Long, String>>()
        // Chunks of 1000 match the request limit, and only the first page of each chunk is read.
        cartOfferIds.chunked(1000).forEach { offerChunk ->
            val list = post("/v3/product/list", JSONObject().put("filter", JSONObject().put("offer_id", JSONArray(offerChunk)).put("visibility", "ALL")).put("last_id", "").put("limit", 1000))
            val items = list.optJSONObject("result")?.optJSONArray("items") ?: JSONArray()
            (0 until items.length()).map { items.getJSONObject(it) }.forEach { id(it, "product_id")?.let { p -> offers += p to it.optString("offer_id") } }
        }
        val barcodes = mutableMapOf<Long, MutableSet<String>>()
        // Each chunk of product ids is used for both the info call and the attributes call.
        offers.chunked(1000).forEach { offerChunk ->
            val ids = JSONArray(offerChunk.map { it.first.toString() })
            val info = post("/v3/product/info/list", JSONObject().put("product_id", ids))
            val items = info.optJSONArray("items") ?: JSONArray()
            (0 until items.length()).map { items.getJSONObject(it) }.forEach { item ->
                val skus = skusByOffer[item.optString("offer_id")]?.toMutableSet() ?: mutableSetOf()
                val sources = item.optJSONArray("sources") ?: JSONArray()
                (0 until sources.length()).map { sources.getJSONObject(it) }.forEach { source -> id(source, "sku")?.takeIf(cartSkuValues::contains)?.let(skus::add) }
                val itemBarcodes = item.optJSONArray("barcodes") ?: JSONArray()
                // Every non-blank barcode goes to every SKU; for example, 2 SKUs and 3 barcodes
                // give each SKU all 3.
                skus.forEach { sku -> repeat(itemBarcodes.length()) { iBarcode -> itemBarcodes.optString(iBarcode).takeIf(String::isNotBlank)?.let { barcodes.getOrPut(sku, ::mutableSetOf) += it } } }
            }
            // The limit of 1000 matches the chunk size, and only one page is read.
            val attributes = post("/v4/product/info/attributes", JSONObject().put("filter", JSONObject().put("product_id", ids).put("visibility", "ALL")).put("limit", 1000)).optJSONArray("result") ?: JSONArray()
            repeat(attributes.length()) { i ->
                val item = attributes.getJSONObject(i)
                val skus = skusByOffer[item.optString("offer_id")]?.toMutableSet() ?: mutableSetOf()
                id(item, "sku")?.takeIf(cartSkuValues::contains)?.let(skus::add)
                val candidates = mutableSetOf<String>()
                // Both the single barcode field and the barcodes array are gathered.
                item.optString("barcode").takeIf(String::isNotBlank)?.let(candidates::add)
                item.optJSONArray("barcodes")?.let { array -> repeat(array.length()) { index -> array.optString(index).takeIf(String::isNotBlank)?.let(candidates::add) } }
                // Merged into the same sets as the info barcodes, so a duplicate is stored once.
                skus.forEach { barcodes.getOrPut(it, ::mutableSetOf) += candidates }
            }
        }
        return barcodes
    }

    private fun post(path: String, body: JSONObject): JSONObject {
        // Called before any connection is opened, so if it throws, no request is sent.
        DemoNetworkGate.requireLive()
        val connection = (URL("${ServerSettings.ozonApi}$path").openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so a 3xx status takes the error path.
            requestMethod = "POST"; connectTimeout = 30_000; readTimeout = 60_000; doOutput = true; instanceFollowRedirects = false
            setRequestProperty("Client-Id", clientId); setRequestProperty("Api-Key", apiKey); setRequestProperty("Content-Type", "application/json"); setRequestProperty("Accept", "application/json")
        }
        // Kotlin's toByteArray encodes as UTF-8, and String(bytes) below decodes the same way.
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        val status = connection.responseCode
        // errorStream can be null, and an absent body is then read as empty.
        val bytes = (if (status in 200..299) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        val responseText = String(bytes)
        if (status !in 200..299) {
            // Uses message, or error if message is blank; a non-JSON body gives null, and the
            // result has the API key masked and is cut to 400 characters.
            val detail = runCatching {
                val json = JSONObject(responseText)
                json.optString("message").ifBlank { json.optString("error") }
            }.getOrNull()?.replace(apiKey, "[скрыто]")?.take(400)
            val advice = when (status) {
                400 -> "Ozon отклонил параметры запроса."
                401, 403 -> "Проверьте Client ID, API-Key и права на чтение."
                429 -> "Лимит запросов Ozon. Подождите и обновите снова."
                else -> "Повторите запрос позже."
            }
            // error throws IllegalStateException, which ends the whole public call.
            error("Ozon HTTP $status, $path. $advice${if (detail == null) "" else " Ответ: $detail"}")
        }
        // An empty, array or otherwise non-object body fails here.
        return try { JSONObject(responseText) } catch (_: Exception) { error("Ozon вернул данные неизвестного формата.") }
    }
    private fun parsePosting(json: JSONObject): Posting {
        val products = json.optJSONArray("products") ?: JSONArray()
        // A missing requirements or optional block gives an empty set.
        val mandatory = ids(json.optJSONObject("requirements")?.optJSONArray("products_requiring_mandatory_mark"))
        val possible = ids(json.optJSONObject("optional")?.optJSONArray("products_with_possible_mandatory_mark"))
        // getString throws when posting_number is absent, which fails the whole list being read.
        val number = json.getString("posting_number")
        val status = json.optString("status").ifBlank { json.optString("status_alias") }
        // product_id is preferred over sku, with 0 when neither is present; product_offer_id and
        // product_name are likewise preferred over offer_id and name.
        val postingProducts = (0 until products.length()).map { index -> products.getJSONObject(index) }.map { product ->
            Product(
                sku = id(product, "product_id") ?: id(product, "sku") ?: 0,
                offerId = product.optString("product_offer_id").ifBlank { product.optString("offer_id") },
                name = product.optString("product_name").ifBlank { product.optString("name") },
                quantity = product.optInt("quantity", 0),
            )
        }
        // multiBoxQty falls back to 1 when the field is missing or is not a number.
        // markableProductIds joins required and possible marks.
        return Posting(
            postingNumber = number,
            status = status,
            products = postingProducts,
            shipmentDate = json.optString("shipment_date").ifBlank { null },
            markableProductIds = mandatory + possible,
            isMultibox = json.optBoolean("is_multibox", false),
            multiBoxQty = when (val raw = json.opt("multi_box_qty")) {
                is Number -> raw.toInt()
                is String -> raw.toIntOrNull() ?: 1
                else -> 1
            },
        )
    }
    /**
     * Numbers and numeric strings are kept as Long, and other values are skipped; for example, [5,
     * "7", "x"] gives {5, 7}.
     */
    private fun ids(array: JSONArray?) = buildSet { repeat(array?.length() ?: 0) { i -> when (val value = array?.opt(i)) { is Number -> add(value.toLong()); is String -> value.toLongOrNull()?.let(::add); else -> Unit } } }
    /**
     * A missing, JSON null or non-numeric value gives null, and a fractional number is truncated,
     * so 12.9 gives 12.
     */
    private fun id(json: JSONObject, key: String) = if (json.has(key) && !json.isNull(key)) when (val value = json.get(key)) { is Number -> value.toLong(); is String -> value.toLongOrNull(); else -> null } else null
}
