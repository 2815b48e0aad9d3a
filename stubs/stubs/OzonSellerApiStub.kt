// Stand-in (stubs/): a small replacement of the Ozon Seller API, which can't be had here.
package stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import stubs.StubHttps.reply
import stubs.StubHttps.url

/**
 * Stand-in for the Ozon Seller API, which can't be had here: a small HTTPS server on localhost that
 * answers the paths the app calls, in the shape its parsers read, from its own state loaded from a
 * data file (stubs/ozon-data.json is the start command's):
 *
 * {"sellers": [{"client_id", "api_key", "name", "inn"}],
 *  "products": [{"client_id", "product_id", "sku", "offer_id", "name", "barcodes": [...], "mark_required"}],
 *  "postings": [{"client_id", "posting_number", "status", "shipment_date", "products": [{"sku", "quantity"}]}]}
 *
 * Its effects are real: marks are checked against the product's GTIN and used once, exemplars are made
 * one per unit, ship moves a posting to awaiting_deliver, and label tasks give a PDF naming the postings.
 */
class OzonSellerApiStub(data: JSONObject) : AutoCloseable {
    private class Seller(val clientId: String, val apiKey: String, val name: String, val inn: String)

    private class Item(json: JSONObject) {
        val clientId: String = json.getString("client_id")
        val productId = json.getLong("product_id")
        val sku = json.getLong("sku")
        val offerId: String = json.getString("offer_id")
        val name: String = json.getString("name")
        val barcodes = json.getJSONArray("barcodes").let { array -> List(array.length()) { array.getString(it) } }
        val markRequired = json.optBoolean("mark_required")
        val gtins = barcodes.map { it.padStart(14, '0') }.toSet()
    }

    private class Line(val item: Item, val quantity: Int)

    private class PostingState(val clientId: String, val number: String, var status: String, val shipmentDate: String, val lines: List<Line>) {
        /** Exemplar ids per SKU, made once, one per unit. */
        val exemplars = mutableMapOf<Long, List<Long>>()
        /** The mark set on each exemplar. */
        val marks = mutableMapOf<Long, String>()
    }

    private class Failure(val status: Int, message: String) : Exception(message)

    private val server = StubHttps.server()
    private val sellers = data.getJSONArray("sellers").objects().map {
        Seller(it.getString("client_id"), it.getString("api_key"), it.getString("name"), it.getString("inn"))
    }
    private val items = data.getJSONArray("products").objects().map(::Item)
    private val postings = data.getJSONArray("postings").objects().map { json ->
        val clientId = json.getString("client_id")
        PostingState(
            clientId,
            json.getString("posting_number"),
            json.getString("status"),
            json.getString("shipment_date"),
            json.getJSONArray("products").objects().map { line ->
                Line(items.single { it.clientId == clientId && it.sku == line.getLong("sku") }, line.getInt("quantity"))
            },
        )
    }
    private val labelTasks = mutableMapOf<Long, List<String>>()
    private var nextId = 1_000_000L

    val url: String get() = server.url()

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    override fun close() = server.stop(0)

    /** The posting's status, as the API reports it. */
    fun status(number: String): String = synchronized(this) { posting(number).status }

    /** The marks set on the posting's exemplars. */
    fun marks(number: String): List<String> = synchronized(this) { posting(number).marks.values.toList() }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        try {
            if (exchange.requestMethod == "GET" && path.startsWith("/labels/")) {
                val numbers = labelTasks[path.removePrefix("/labels/").removeSuffix(".pdf").toLongOrNull()]
                    ?: throw Failure(404, "Label file not found")
                exchange.reply(200, labelPdf(numbers), "application/pdf")
                return
            }
            val seller = sellers.firstOrNull {
                it.clientId == exchange.requestHeaders.getFirst("Client-Id") && it.apiKey == exchange.requestHeaders.getFirst("Api-Key")
            } ?: throw Failure(401, "Client-Id and Api-Key do not match any seller")
            val body = JSONObject(exchange.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8).ifBlank { "{}" })
            exchange.reply(200, answer(path, body, seller).toString().toByteArray())
        } catch (failure: Failure) {
            exchange.reply(failure.status, JSONObject().put("code", failure.status).put("message", failure.message).toString().toByteArray())
        } catch (error: Exception) {
            exchange.reply(400, JSONObject().put("code", 3).put("message", error.message ?: error.toString()).toString().toByteArray())
        }
    }

    private fun answer(path: String, body: JSONObject, seller: Seller): JSONObject = when (path) {
        "/v1/seller/info" -> JSONObject().put("company", JSONObject().put("name", seller.name).put("inn", seller.inn))
        "/v4/posting/fbs/unfulfilled/list" -> {
            val found = postingsOf(seller, body.getJSONObject("filter").getJSONArray("status"))
            val from = body.optString("cursor").ifBlank { "0" }.toInt()
            val to = minOf(found.size, from + body.optInt("limit", 100))
            JSONObject()
                .put("postings", JSONArray(found.subList(from, to).map(::postingJson)))
                .put("count", found.size)
                .put("has_next", to < found.size)
                .put("cursor", if (to < found.size) to.toString() else "")
        }
        "/v4/posting/fbs/list" -> {
            val found = postingsOf(seller, body.getJSONObject("filter").getJSONArray("status")).reversed()
            JSONObject().put("postings", JSONArray(found.take(body.optInt("limit", 20)).map(::postingJson))).put("has_next", false)
        }
        "/v3/product/list" -> {
            val offers = body.getJSONObject("filter").getJSONArray("offer_id").strings()
            val found = items.filter { it.clientId == seller.clientId && it.offerId in offers }
            JSONObject().put("result", JSONObject()
                .put("items", JSONArray(found.map { JSONObject().put("product_id", it.productId).put("offer_id", it.offerId) }))
                .put("total", found.size)
                .put("last_id", ""))
        }
        "/v3/product/info/list" -> JSONObject().put("items", JSONArray(productsOf(seller, body.getJSONArray("product_id")).map { item ->
            JSONObject().put("id", item.productId).put("offer_id", item.offerId).put("name", item.name)
                .put("barcodes", JSONArray(item.barcodes))
                .put("sources", JSONArray().put(JSONObject().put("sku", item.sku).put("source", "sds")))
        }))
        "/v4/product/info/attributes" -> JSONObject().put("result", JSONArray(productsOf(seller, body.getJSONObject("filter").getJSONArray("product_id")).map { item ->
            JSONObject().put("id", item.productId).put("offer_id", item.offerId).put("sku", item.sku)
                .put("barcode", item.barcodes.firstOrNull() ?: "").put("barcodes", JSONArray(item.barcodes))
        })).put("last_id", "")
        "/v3/posting/fbs/get" -> JSONObject().put("result", postingJson(posting(seller, body.getString("posting_number"))))
        "/v5/fbs/posting/product/exemplar/validate" -> {
            val posting = posting(seller, body.getString("posting_number"))
            val seen = mutableSetOf<String>()
            JSONObject().put("products", JSONArray(body.getJSONArray("products").objects().map { product ->
                val line = line(posting, product.getLong("product_id"))
                val exemplars = product.getJSONArray("exemplars").objects().map { exemplar ->
                    val marks = exemplar.getJSONArray("marks").objects().map { mark ->
                        val error = markError(mark.getString("mark"), line, posting, seen)
                        JSONObject().put("mark", mark.getString("mark")).put("valid", error == null)
                            .put("errors", JSONArray(listOfNotNull(error)))
                    }
                    JSONObject().put("valid", marks.all { it.getBoolean("valid") }).put("marks", JSONArray(marks))
                }
                val errors = exemplars.flatMap { it.getJSONArray("marks").objects() }.flatMap { it.getJSONArray("errors").strings() }
                JSONObject().put("product_id", line.item.sku).put("valid", errors.isEmpty())
                    .put("errors", JSONArray(errors)).put("exemplars", JSONArray(exemplars))
            }))
        }
        "/v6/fbs/posting/product/exemplar/create-or-get" -> {
            val posting = posting(seller, body.getString("posting_number"))
            posting.lines.forEach { line -> posting.exemplars.getOrPut(line.item.sku) { List(line.quantity) { nextId++ } } }
            JSONObject().put("multi_box_qty", 1).put("products", JSONArray(posting.lines.map { line ->
                JSONObject().put("product_id", line.item.sku).put("quantity", line.quantity)
                    .put("exemplars", JSONArray(posting.exemplars.getValue(line.item.sku).map { JSONObject().put("exemplar_id", it) }))
            }))
        }
        "/v6/fbs/posting/product/exemplar/set" -> {
            val posting = posting(seller, body.getString("posting_number"))
            val seen = mutableSetOf<String>()
            val updates = body.getJSONArray("products").objects().flatMap { product ->
                val line = line(posting, product.getLong("product_id"))
                product.getJSONArray("exemplars").objects().map { exemplar ->
                    val id = exemplar.getLong("exemplar_id")
                    if (id !in posting.exemplars[line.item.sku].orEmpty()) throw Failure(400, "Exemplar $id is not in posting ${posting.number}")
                    val mark = exemplar.getJSONArray("marks").objects().single().getString("mark")
                    markError(mark, line, posting, seen)?.let { throw Failure(400, it) }
                    id to mark
                }
            }
            posting.marks.putAll(updates)
            JSONObject().put("result", true)
        }
        "/v5/fbs/posting/product/exemplar/status" -> {
            val posting = posting(seller, body.getString("posting_number"))
            JSONObject().put("posting_number", posting.number).put("status", if (marksComplete(posting)) "ship_available" else "ship_not_available")
        }
        "/v4/posting/fbs/ship" -> {
            val posting = posting(seller, body.getString("posting_number"))
            if (posting.status != "awaiting_packaging") throw Failure(400, "Posting ${posting.number} is ${posting.status}, not awaiting_packaging")
            val shipped = body.getJSONArray("packages").objects().flatMap { it.getJSONArray("products").objects() }
                .groupBy({ it.getLong("product_id") }, { it.getInt("quantity") }).mapValues { it.value.sum() }
            if (shipped != posting.lines.associate { it.item.sku to it.quantity }) throw Failure(400, "Packages do not hold the posting's products")
            if (!marksComplete(posting)) throw Failure(400, "Marks are not set for every marked unit")
            posting.status = "awaiting_deliver"
            JSONObject().put("result", JSONArray().put(posting.number))
        }
        "/v3/posting/fbs/package-label/create" -> {
            val numbers = body.getJSONArray("posting_numbers").strings()
            numbers.forEach { number ->
                val posting = posting(seller, number)
                if (posting.status != "awaiting_deliver") throw Failure(400, "Posting $number is ${posting.status}: no label yet")
            }
            val task = nextId++
            labelTasks[task] = numbers
            JSONObject().put("result", JSONObject().put("tasks", JSONArray().put(JSONObject().put("task_id", task).put("task_type", "big_label"))))
        }
        "/v2/posting/fbs/package-label/get" -> {
            val task = body.getLong("task_id")
            val numbers = labelTasks[task] ?: throw Failure(404, "Task $task not found")
            // Every task is answered as completed at once, with a file URL on this same localhost
            // server; the real service can report a task as still pending before its file is
            // ready.
            JSONObject().put("result", JSONObject().put("status", "completed").put("file_url", "$url/labels/$task.pdf")
                .put("printed_postings_count", numbers.size).put("unprinted_postings", JSONArray()).put("error", ""))
        }
        else -> throw Failure(404, "Unknown method $path")
    }

    /** Why a mark can't go on a unit of this line, or null when it can. */
    private fun markError(mark: String, line: Line, posting: PostingState, seen: MutableSet<String>): String? {
        val code = mark.removePrefix("]d2").trimStart('\u001d')
        val gtin = Regex("""^(?:\(01\)|01)(\d{14})""").find(code)?.groupValues?.get(1)
        val usedElsewhere = postings.any { other -> other !== posting && mark in other.marks.values }
        return when {
            gtin == null -> "Mark has no GTIN"
            gtin !in line.item.gtins -> "Mark GTIN $gtin does not belong to product ${line.item.sku}"
            usedElsewhere || !seen.add(mark) -> "Mark is already used"
            else -> null
        }
    }

    private fun marksComplete(posting: PostingState) = posting.lines.filter { it.item.markRequired }.all { line ->
        posting.exemplars[line.item.sku].orEmpty().count { it in posting.marks } == line.quantity
    }

    private fun postingsOf(seller: Seller, statuses: JSONArray) = statuses.strings().let { wanted ->
        postings.filter { it.clientId == seller.clientId && it.status in wanted }.sortedBy { it.shipmentDate }
    }

    private fun productsOf(seller: Seller, ids: JSONArray) = ids.strings().map(String::toLong).let { wanted ->
        items.filter { it.clientId == seller.clientId && it.productId in wanted }
    }

    private fun posting(number: String) = postings.single { it.number == number }

    private fun posting(seller: Seller, number: String) =
        postings.firstOrNull { it.clientId == seller.clientId && it.number == number } ?: throw Failure(404, "Posting $number not found")

    private fun line(posting: PostingState, sku: Long) =
        posting.lines.firstOrNull { it.item.sku == sku } ?: throw Failure(400, "Product $sku is not in posting ${posting.number}")

    private fun postingJson(posting: PostingState) = JSONObject()
        .put("posting_number", posting.number)
        .put("status", posting.status)
        .put("substatus", "")
        .put("shipment_date", posting.shipmentDate)
        .put("is_multibox", false)
        .put("multi_box_qty", 1)
        .put("products", JSONArray(posting.lines.map { line ->
            JSONObject().put("sku", line.item.sku).put("offer_id", line.item.offerId).put("name", line.item.name).put("quantity", line.quantity)
        }))
        .put("requirements", JSONObject().put("products_requiring_mandatory_mark",
            JSONArray(posting.lines.filter { it.item.markRequired }.map { it.item.sku.toString() })))

    /**
     * The label is a single plain text page listing the posting numbers, with no barcodes, unlike
     * the shipping labels the real service returns.
     */
    private fun labelPdf(numbers: List<String>): ByteArray {
        val pdf = MiniPdf()
        val font = pdf.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        val lines = listOf("OZON FBS label (stub)") + numbers.map { "Posting $it" }
        val text = lines.mapIndexed { index, line -> "BT /F1 12 Tf 12 ${260 - index * 18} Td ($line) Tj ET" }.joinToString("\n")
        pdf.page(298, 283, "<< /Font << /F1 $font 0 R >> >>", text)
        return pdf.toByteArray()
    }

    private fun JSONArray.objects() = List(length()) { getJSONObject(it) }

    private fun JSONArray.strings() = List(length()) { getString(it) }
}
