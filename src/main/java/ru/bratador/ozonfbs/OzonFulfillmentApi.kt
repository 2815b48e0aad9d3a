package ru.bratador.ozonfbs

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every public call goes through request, which sends clientId and apiKey as headers, so one
 * instance serves one seller account.
 */
internal class OzonFulfillmentApi(private val clientId: String, private val apiKey: String) {
    /**
     * Posts body as JSON to the base URL plus path and returns the raw reply bytes on any 2xx
     * code; any other code throws IllegalStateException through error(), with text taken from the
     * JSON "message" field, or from "error" when "message" is blank, cut to 500 characters.
     */
    private fun request(path: String, body: JSONObject): ByteArray {
        // Runs before any connection is opened, so it can stop the call before anything is sent.
        DemoNetworkGate.requireLive()
        val connection = URL("${ServerSettings.ozonApi}$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 60000
        connection.readTimeout = 120000
        connection.doOutput = true
        // Redirects are not followed, so a 3xx reply lands in the non-2xx branch below and becomes
        // an error.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Client-Id", clientId)
        connection.setRequestProperty("Api-Key", apiKey)
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = connection.responseCode
        // errorStream can be null; the empty array then fails JSON parsing inside runCatching, so
        // the generic retry hint is used instead of an Ozon message.
        val bytes = (if (code in 200..299) connection.inputStream else connection.errorStream)
            ?.use { it.readBytes() }
            ?: ByteArray(0)
        if (code !in 200..299) {
            // The API key is masked so it never ends up in the error text.
            val ozonError = runCatching {
                JSONObject(bytes.toString(Charsets.UTF_8)).optString("message")
                    .ifBlank { JSONObject(bytes.toString(Charsets.UTF_8)).optString("error") }
            }.getOrNull()
                ?.replace(apiKey, "[скрыто]")
                ?.take(500)
            // Example: a 400 reply with {"message":"bad"} gives "Ozon HTTP 400,
            // /v4/posting/fbs/ship. bad".
            val details = ozonError?.let { " $it" } ?: " Повторите действие позже."
            error("Ozon HTTP $code, $path.$details")
        }
        return bytes
    }

    /**
     * Shared body for the get, create-or-get and status calls; it asks for product exemplar data
     * along with the posting.
     */
    private fun postingBody(number: String) = JSONObject()
        .put("posting_number", number)
        .put("with", JSONObject().put("product_exemplars", true))

    /**
     * A reply without a "result" object throws JSONException from getJSONObject.
     */
    fun freshPosting(number: String) =
        request("/v3/posting/fbs/get", postingBody(number))
            .toString(Charsets.UTF_8)
            .let(::JSONObject)
            .getJSONObject("result")
            .parsePosting()

    /**
     * Checks marks one by one. An exemplar marked invalid that has no marks fails with its first
     * error. Every returned mark must carry valid=true explicitly, because a missing flag counts
     * as rejected.
     */
    fun validatePartial(postingNumber: String, marks: Map<Long, List<String>>) {
        val response = request(
            "/v5/fbs/posting/product/exemplar/validate",
            validateBody(postingNumber, marks)
        ).toString(Charsets.UTF_8).let(::JSONObject)
        // Products are read under "result" when it is an object, otherwise from the top level;
        // with no array at all the loops do nothing.
        val root = response.optJSONObject("result") ?: response
        val products = root.optJSONArray("products") ?: response.optJSONArray("products")
        ?: JSONArray()
        var markCount = 0
        for (i in 0 until products.length()) {
            val exemplars = products.getJSONObject(i).optJSONArray("exemplars") ?: JSONArray()
            for (j in 0 until exemplars.length()) {
                val item = exemplars.getJSONObject(j)
                val itemMarks = item.optJSONArray("marks") ?: JSONArray()
                if (!item.optBoolean("valid", true) && itemMarks.length() == 0) {
                    error("Ozon отклонил КИЗ. ${item.firstError()}")
                }
                for (k in 0 until itemMarks.length()) {
                    markCount++
                    val mark = itemMarks.getJSONObject(k)
                    if (!mark.optBoolean("valid", false)) error("Ozon отклонил КИЗ. ${mark.firstError()}")
                }
            }
        }
        // markCount can only grow when products exist, so this fails exactly when no products came
        // back; products with no exemplars or marks still pass.
        if (markCount == 0 && products.length() == 0) {
            error("Ozon не вернул результат проверки отдельного КИЗ.")
        }
    }

    /**
     * Whole-posting check: at least one product must come back, and each product needs valid=true,
     * with a missing flag treated as rejection.
     */
    fun validate(postingNumber: String, marks: Map<Long, List<String>>) {
        val response = request(
            "/v5/fbs/posting/product/exemplar/validate",
            validateBody(postingNumber, marks)
        ).toString(Charsets.UTF_8).let(::JSONObject)
        val root = response.optJSONObject("result") ?: response
        val products = root.optJSONArray("products") ?: response.optJSONArray("products")
        ?: JSONArray()
        if (products.length() == 0) error("Ozon не вернул результат проверки КИЗ.")
        for (i in 0 until products.length()) {
            val product = products.getJSONObject(i)
            if (!product.optBoolean("valid", false)) error("Ozon не принял один или несколько КИЗ. ${product.firstError()}")
        }
    }

    /**
     * Maps product_id to exemplar ids in reply order. Products or exemplars whose id is not
     * numeric are skipped, so a list can be shorter than what Ozon sent. setMarks pairs marks with
     * these ids by index, so their order matters.
     */
    fun createExemplars(postingNumber: String): Map<Long, List<Long>> {
        val response = request("/v6/fbs/posting/product/exemplar/create-or-get", postingBody(postingNumber))
            .toString(Charsets.UTF_8)
            .let(::JSONObject)
        val root = response.optJSONObject("result") ?: response
        val products = root.optJSONArray("products") ?: JSONArray()
        return buildMap {
            for (i in 0 until products.length()) {
                val product = products.getJSONObject(i)
                val productId = product.id("product_id") ?: continue
                val arr = product.optJSONArray("exemplars") ?: JSONArray()
                val ids = buildList {
                    for (j in 0 until arr.length()) {
                        add(arr.getJSONObject(j).id("exemplar_id") ?: continue)
                    }
                }
                put(productId, ids)
            }
        }
    }

    /**
     * marks and exemplarIds must use the same sku keys and equal list lengths. Example: sku 42
     * with marks [a, b] and ids [7, 9] sends exemplar 7 with a and 9 with b. A sku missing from
     * exemplarIds has empty ids and fails unless it has no marks.
     */
    fun setMarks(posting: Posting, marks: Map<Long, List<String>>, exemplarIds: Map<Long, List<Long>>) {
        val products = JSONArray()
        // Sorting by sku gives the same product order as validateBody.
        marks.toSortedMap().forEach { (sku, productMarks) ->
            val ids = exemplarIds[sku].orEmpty()
            if (ids.size != productMarks.size) {
                error("Ozon не создал нужное количество экземпляров для товара $sku.")
            }
            val exemplars = JSONArray()
            productMarks.forEachIndexed { index, mark ->
                exemplars.put(
                    JSONObject()
                        .put("exemplar_id", ids[index])
                        .put("is_gtd_absent", true)
                        .put("is_rnpt_absent", true)
                        .put(
                            "marks",
                            JSONArray().put(
                                JSONObject().put("mark", mark).put("mark_type", "mandatory_mark")
                            )
                        )
                )
            }
            products.put(JSONObject().put("product_id", sku).put("exemplars", exemplars))
        }
        request(
            "/v6/fbs/posting/product/exemplar/set",
            JSONObject()
                .put("posting_number", posting.postingNumber)
                .put("multi_box_qty", posting.multiBoxQty.coerceAtLeast(0))
                .put("products", products)
        )
    }

    /**
     * Polls up to 20 times. ship_available returns, and the two refusal statuses throw at once.
     * Any other status, including a blank one, waits 2 s and tries again. The wait also follows
     * the last attempt, so the call gives up after about 40 s of delays plus request time.
     */
    suspend fun waitUntilShippable(postingNumber: String) {
        repeat(20) {
            val response = request("/v5/fbs/posting/product/exemplar/status", postingBody(postingNumber))
                .toString(Charsets.UTF_8)
                .let(::JSONObject)
            val root = response.optJSONObject("result") ?: response
            when (root.optString("status")) {
                "ship_available" -> return
                "ship_not_available", "update_not_available" ->
                    error("Ozon завершил проверку КИЗ, но не разрешил сборку. Проверьте маркировку в кабинете.")
            }
            delay(2000)
        }
        error("Ozon ещё проверяет КИЗ. Заказ не отправлен — повторите через минуту.")
    }

    /**
     * Sends every product of the posting in a single package with its quantity, then returns the
     * strings in the "result" array; a missing or empty array throws, so an empty list is never
     * returned.
     */
    fun ship(posting: Posting): List<String> {
        val products = JSONArray()
        posting.products.forEach {
            products.put(JSONObject().put("product_id", it.sku).put("quantity", it.quantity))
        }
        val response = request(
            "/v4/posting/fbs/ship",
            JSONObject()
                .put("posting_number", posting.postingNumber)
                .put("packages", JSONArray().put(JSONObject().put("products", products)))
                .put("with", JSONObject().put("additional_data", true))
        ).toString(Charsets.UTF_8).let(::JSONObject)
        val tracking = response.optJSONArray("result") ?: JSONArray()
        return buildList {
            for (i in 0 until tracking.length()) add(tracking.getString(i))
        }.ifEmpty { error("Ozon не подтвердил сборку. Не передавайте заказ в отгрузку.") }
    }

    /**
     * Polls up to 10 times, 2 s apart. The ship_failed substatus throws at once. Any non-empty
     * status other than awaiting_packaging counts as done. An empty status or a missing result
     * keeps polling.
     */
    suspend fun verifyShipped(number: String) {
        repeat(10) {
            val response = request("/v3/posting/fbs/get", postingBody(number))
                .toString(Charsets.UTF_8)
                .let(::JSONObject)
            val posting = response.optJSONObject("result") ?: JSONObject()
            val status = posting.optString("status")
            if (posting.optString("substatus") == "ship_failed") error("Ozon сообщил об ошибке сборки.")
            if (status.isNotEmpty() && status != "awaiting_packaging") return
            delay(2000)
        }
        error("Ozon принял команду, но статус ещё не обновился. Проверьте отправление перед повтором.")
    }

    /**
     * OzonLabels gets a function that posts through request and parses the reply as a JSON object,
     * so label calls share the headers and error handling.
     */
    suspend fun label(postingNumbers: List<String>) =
        OzonLabels({
            path,
                body -> request(path, body).toString(Charsets.UTF_8).let(::JSONObject)
        }).download(postingNumbers)

    /**
     * Same sorted per-sku layout as setMarks, but the exemplars carry only marks and no exemplar
     * ids.
     */
    private fun validateBody(
        postingNumber: String,
        marks: Map<Long, List<String>>
    ): JSONObject {
        val products = JSONArray()
        marks.toSortedMap().forEach { (sku, productMarks) ->
            val exemplars = JSONArray()
            productMarks.forEach { mark ->
                exemplars.put(
                    JSONObject().put(
                        "marks",
                        JSONArray().put(JSONObject().put("mark", mark).put("mark_type", "mandatory_mark"))
                    )
                )
            }
            products.put(JSONObject().put("product_id", sku).put("exemplars", exemplars))
        }
        return JSONObject().put("posting_number", postingNumber).put("products", products)
    }

    /**
     * Each product field falls back to an alternate key when the first is blank or missing. sku
     * becomes 0 when neither key is numeric, and a blank shipment_date becomes null.
     */
    private fun JSONObject.parsePosting(): Posting {
        val array = optJSONArray("products") ?: JSONArray()
        val products = buildList {
            for (i in 0 until array.length()) {
                val product = array.getJSONObject(i)
                add(
                    Product(
                        sku = product.id("product_id") ?: product.id("sku") ?: 0L,
                        offerId = product.optString("product_offer_id")
                            .ifBlank { product.optString("offer_id") },
                        name = product.optString("product_name").ifBlank { product.optString("name") },
                        quantity = product.optInt("quantity", 0)
                    )
                )
            }
        }
        // Required and optional ids are merged into one set, so an id listed in both appears once.
        val required = optJSONObject("requirements")?.optJSONArray("products_requiring_mandatory_mark").ids()
        val optional =
            optJSONObject("optional")?.optJSONArray("products_with_possible_mandatory_mark")
                .ids()
        return Posting(
            postingNumber = getString("posting_number"),
            status = optString("status").ifBlank { optString("status_alias") },
            products = products,
            shipmentDate = optString("shipment_date").ifBlank { null },
            markableProductIds = required + optional,
            isMultibox = optBoolean("is_multibox", false),
            multiBoxQty = when (val value = opt("multi_box_qty")) {
                is Number -> value.toInt()
                is String -> value.toIntOrNull() ?: 1
                else -> 1
            }
        )
    }

    /**
     * The receiver is nullable so that a missing array from optJSONArray gives an empty set;
     * entries that are not numeric are skipped.
     */
    private fun JSONArray?.ids(): Set<Long> {
        val out = mutableSetOf<Long>()
        if (this == null) return out
        for (i in 0 until length()) {
            val value = when (val item = opt(i)) {
                is Number -> item.toLong()
                is String -> item.toLongOrNull() ?: continue
                else -> continue
            }
            out += value
        }
        return out
    }

    /**
     * Example: 123 or "123" gives 123, "12a" gives null, and a fractional number is truncated by
     * toLong.
     */
    private fun JSONObject.id(key: String): Long? = when (val value = opt(key)) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull()
        else -> null
    }

    /**
     * Uses the first entry of "errors" when that array is non-empty. Otherwise it uses the "error"
     * field, or the default text when that field is absent.
     */
    private fun JSONObject.firstError() =
        optJSONArray("errors")?.let { errors ->
            if (errors.length() > 0) errors.optString(0) else null
        }
            ?: optString("error", "Проверьте DataMatrix.")
}
