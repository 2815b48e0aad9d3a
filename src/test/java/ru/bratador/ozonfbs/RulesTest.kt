/*
 * Checks the app's rules without the UI: GTIN extraction from marks, product search, licence text,
 * label task polling, paged posting reads, and licence grace for an assembly already touched. Most
 * tests call the classes directly. The paging test runs OzonReadApi against StubServers with 230
 * extra postings. The last test builds an AppStore on the Robolectric Application and fills its
 * sellers, snapshots and licences by hand.
 */
package ru.bratador.ozonfbs

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun marksGiveTheirGtinInPrintedAndScannedForms() {
        // The 14 digits after AI 01 come out in the bracketed form, in the form with the ]d2
        // symbology prefix and GS separator, and in the form with a leading GS.
        assertEquals("04601234567800", GS1DataMatrix.gtin14("(01)04601234567800(21)abc"))
        assertEquals("04601234567800", GS1DataMatrix.gtin14("]d20104601234567800215abc\u001d93xyz"))
        assertEquals("04601234567800", GS1DataMatrix.gtin14("\u001d0104601234567800215abc"))
        // Too few digits after (01) give null. A string that starts with AI 21 also gives null,
        // even though 01 and fourteen digits follow.
        assertNull(GS1DataMatrix.gtin14("(01)0460123456(21)abc"))
        assertNull(GS1DataMatrix.gtin14("210104601234567800"))
    }

    @Test
    fun searchMatchesSkuOfferAndBarcodesWithOrWithoutTheLeadingZero() {
        val product = Product(2100001, "BOOTS-40", "Ботинки", 1)
        // The query is trimmed and matched case-sensitively against offer id. Barcodes match with
        // or without one leading zero (12 against 13 digits). An empty query matches nothing, even
        // an empty barcode.
        assertTrue(ProductSearch.matches(" 2100001 ", product, emptySet()))
        assertTrue(ProductSearch.matches("BOOTS-40", product, emptySet()))
        assertFalse(ProductSearch.matches("boots-40", product, emptySet()))
        assertTrue(ProductSearch.matches("123456789012", product, setOf("0123456789012")))
        assertTrue(ProductSearch.matches("0123456789012", product, setOf("123456789012")))
        assertFalse(ProductSearch.matches("", product, setOf("")))
    }

    @Test
    fun licenceTextRoundsDaysUpAndEndsAtExpiry() {
        val now = 1_000_000_000L
        // Days left round up: 1 ms left shows 1 day and 86 400 001 ms shows 2. An expiry equal to
        // now, or the expired status even with time left, shows that access has ended.
        assertEquals("Лицензия активна · осталось 1 дн.", LicenseState("active", now + 1, now).text(now))
        assertEquals("Пробный доступ · осталось 2 дн.", LicenseState("trial", now + 86_400_001L, now).text(now))
        assertEquals("Доступ закончился", LicenseState("active", now, now).text(now))
        assertEquals("Доступ закончился", LicenseState("expired", now + 86_400_000L, now).text(now))
    }

    @Test
    fun labelTasksMustBeSingleCompleteAndWithoutErrors() = runBlocking {
        // The request function answers from a queue in call order, and the download function
        // returns fixed PDF bytes.
        fun labels(vararg answers: JSONObject): OzonLabels {
            val queue = ArrayDeque(answers.toList())
            return OzonLabels({ _, _ -> queue.removeFirst() }, { "%PDF-1.4 x".toByteArray() }, {})
        }
        val task = JSONObject().put("result", JSONObject().put("tasks", JSONArray().put(JSONObject().put("task_id", 7))))
        fun status(json: String) = JSONObject().put("result", JSONObject(json))

        // Success path: the task answer, one pending status, then completed with a file URL. The
        // downloaded bytes come back unchanged.
        val pdf = labels(task, status("""{"status":"pending"}"""), status("""{"status":"completed","file_url":"https://x/1.pdf"}""")).download(listOf("A"))
        assertArrayEquals("%PDF-1.4 x".toByteArray(), pdf)
        // An answer holding two tasks is refused with the single-task message.
        val twoTasks = JSONObject().put("tasks", JSONArray().put(JSONObject()).put(JSONObject()))
        assertEquals("Ozon не вернул единое задание. Попробуйте скачать этикетки по одному отправлению.",
            runCatching { labels(twoTasks).download(listOf("A")) }.exceptionOrNull()?.message)
        // A status that carries an error is refused even while it is still pending.
        assertEquals("Ozon не смог сформировать этикетки. Проверьте отправление в Ozon Seller.",
            runCatching { labels(task, status("""{"status":"pending","error":"bad"}""")).download(listOf("A")) }.exceptionOrNull()?.message)
        // A completed task that lists an unprinted posting is refused.
        assertEquals("Ozon сформировал не все этикетки. Подождите минуту и повторите скачивание.",
            runCatching { labels(task, status("""{"status":"completed","unprinted_postings":["B"]}""")).download(listOf("A", "B")) }.exceptionOrNull()?.message)
        // Thirteen pending answers end in the still-forming message. Polling more than thirteen
        // times would empty the queue and throw a different error.
        assertEquals("Ozon ещё формирует этикетки. Повторите скачивание через минуту.",
            runCatching { labels(task, *Array(13) { status("""{"status":"pending"}""") }).download(listOf("A")) }.exceptionOrNull()?.message)
    }

    @Test
    fun postingsAwaitingPackagingAreReadPageByPage() {
        val data = stubData()
        // 230 extra awaiting_packaging postings plus the two in stubData must give 232 distinct
        // numbers. The awaiting_deliver posting must not appear.
        repeat(230) { index ->
            data.getJSONArray("postings").put(JSONObject(
                """{"client_id": "$CLIENT_ID", "posting_number": "8001-$index", "status": "awaiting_packaging",
                   "shipment_date": "2026-12-20T09:00:00Z", "products": [{"sku": 2100003, "quantity": 1}]}"""
            ))
        }
        StubServers(data).use {
            val postings = OzonReadApi(CLIENT_ID, API_KEY).postings()
            assertEquals(232, postings.map { it.postingNumber }.toSet().size)
            assertEquals(setOf("awaiting_packaging"), postings.map { it.status }.toSet())
        }
    }

    @Test
    fun anAssemblyTouchedWithinADayGoesOnAfterTheLicenceEnds() {
        // The store is built directly, and its seller, snapshot and licence are set by hand.
        val store = AppStore(ApplicationProvider.getApplicationContext<Application>())
        val seller = Seller("555001", "ООО Тест", "7700000001")
        val boots = Product(2100001, "BOOTS-40", "Ботинки", 2)
        val first = OrderMatch(seller, Posting("P-1", "awaiting_packaging", listOf(boots), null))
        val second = OrderMatch(seller, Posting("P-2", "awaiting_packaging", listOf(boots), null))
        store.sellers += seller
        store.snapshots[seller.clientId] = SellerSnapshot(listOf(first.posting, second.posting), mapOf(boots.sku to setOf("4601234567800")), 0)
        val now = System.currentTimeMillis()
        store.licenses[seller.clientId] = LicenseState("active", now + 86_400_000L, now)
        // The first scan happens under an active licence and so touches assembly P-1.
        store.scanProduct("4601234567800", first)
        // The licence then expires. A second scan on P-1 still counts, for 2 barcodes. A scan on
        // the untouched P-2 throws LicenseAccessException naming the seller.
        store.licenses[seller.clientId] = LicenseState("expired", 0, now)

        store.scanProduct("4601234567800", first)
        assertEquals(2, store.draft(first).products.getValue(boots.sku).scannedBarcodes.size)
        val refused = assertThrows(LicenseAccessException::class.java) { store.scanProduct("4601234567800", second) }
        assertEquals(seller, refused.seller)
    }
}
