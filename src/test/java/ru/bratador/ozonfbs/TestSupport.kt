package ru.bratador.ozonfbs

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import org.json.JSONObject
import org.junit.rules.TestWatcher
import org.junit.runner.Description

/** Scrolls the screen's list to the text (when it has one) and returns its node. */
fun ComposeTestRule.show(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    waitForIdle()
    val shown = onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() &&
        runCatching { onNodeWithText(text, substring).assertIsDisplayed() }.isSuccess
    if (!shown) onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text, substring))
    return onNodeWithText(text, substring)
}

fun ComposeTestRule.click(text: String, substring: Boolean = false) {
    show(text, substring).performClick()
    waitForIdle()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 20_000) {
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}

/**
 * Robolectric makes a new Application (and files folder) for each test, but lifecycle's
 * AndroidViewModelFactory keeps the first Application and FileProvider its folders in static fields,
 * so the app would use the previous test's files: forget both before the activity starts (order it
 * before the compose rule).
 */
class FreshApplicationRule : TestWatcher() {
    override fun starting(description: Description) {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}

const val CLIENT_ID = "555001"
const val API_KEY = "test-key-555001"

/**
 * The API replacement's data for the live tests: boots (marked) and socks (not marked) share the
 * barcode 4601234567893; the boots also have 4601234567800 of their own. The cap and the scarf
 * (both marked) have a barcode each.
 */
fun stubData(): JSONObject = JSONObject(
    """
    {"sellers": [{"client_id": "$CLIENT_ID", "api_key": "$API_KEY", "name": "ООО Тестовый склад", "inn": "7700000001"}],
     "products": [
       {"client_id": "$CLIENT_ID", "product_id": 71, "sku": 2100001, "offer_id": "BOOTS-40", "name": "Ботинки, 40",
        "barcodes": ["4601234567800", "4601234567893"], "mark_required": true},
       {"client_id": "$CLIENT_ID", "product_id": 72, "sku": 2100002, "offer_id": "SOCKS-2", "name": "Носки",
        "barcodes": ["4601234567893"], "mark_required": false},
       {"client_id": "$CLIENT_ID", "product_id": 73, "sku": 2100003, "offer_id": "CAP-1", "name": "Кепка",
        "barcodes": ["4601234567817"], "mark_required": true},
       {"client_id": "$CLIENT_ID", "product_id": 74, "sku": 2100004, "offer_id": "SCARF-1", "name": "Шарф",
        "barcodes": ["4601234567824"], "mark_required": true}],
     "postings": [
       {"client_id": "$CLIENT_ID", "posting_number": "7001-0001-1", "status": "awaiting_packaging", "shipment_date": "2026-12-18T09:00:00Z",
        "products": [{"sku": 2100001, "quantity": 2}, {"sku": 2100002, "quantity": 1}]},
       {"client_id": "$CLIENT_ID", "posting_number": "7001-0002-1", "status": "awaiting_packaging", "shipment_date": "2026-12-19T09:00:00Z",
        "products": [{"sku": 2100003, "quantity": 1}, {"sku": 2100004, "quantity": 1}]},
       {"client_id": "$CLIENT_ID", "posting_number": "7001-0003-1", "status": "awaiting_deliver", "shipment_date": "2026-12-17T09:00:00Z",
        "products": [{"sku": 2100003, "quantity": 1}]}]}
    """
)

/** Connects the test cabinet from the welcome screen through "Подключение Ozon" and "Новый кабинет". */
fun ComposeTestRule.connect(clientId: String = CLIENT_ID, apiKey: String = API_KEY) {
    click("Подключить магазин")
    click("Понятно")
    type("Client ID", clientId)
    type("API-Key", apiKey)
    click("Добавить")
}

fun ComposeTestRule.type(field: String, text: String) {
    show(field)
    onNode(hasSetTextAction() and hasText(field)).performTextReplacement(text)
}
