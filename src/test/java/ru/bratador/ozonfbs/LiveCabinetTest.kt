/*
 * Covers connecting a cabinet against StubServers, listing and refreshing its postings, searching
 * them, and removing the cabinet. postingsShown reports which of the two awaiting_packaging
 * postings are visible, so assertions compare lists of posting numbers and not nodes. Each test
 * creates its servers with the instance and closes them in @After.
 */
package ru.bratador.ozonfbs

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class LiveCabinetTest {
    @get:Rule(order = 0) val fresh = FreshApplicationRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val stubs = StubServers(stubData())

    @After fun stop() = stubs.close()

    private fun dismiss(message: String) {
        // The given text only has to appear inside the dialog's text.
        rule.waitForText(message, substring = true)
        rule.click("Понятно")
    }

    /**
     * A posting counts as shown if a node with its number exists now or show() can scroll to one.
     * runCatching turns a failed scroll into not shown, and the result keeps the order of the
     * listed numbers.
     */
    private fun postingsShown() = listOf("7001-0001-1", "7001-0002-1").filter {
        rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() || runCatching { rule.show(it) }.isSuccess
    }

    @Test
    fun connectRefusesWrongKeysThenListsTheCabinet() {
        rule.connect(apiKey = "wrong-key")
        // The wrong key gets HTTP 401 from /v1/seller/info, and the server's reply is quoted in
        // the dialog. Afterwards only the key is retyped before adding again.
        dismiss("Ozon HTTP 401, /v1/seller/info. Проверьте Client ID, API-Key и права на чтение. Ответ: Client-Id and Api-Key do not match any seller")
        rule.type("API-Key", API_KEY)
        rule.click("Добавить")
        rule.waitForText("ООО Тестовый склад")
        rule.show("Client ID $CLIENT_ID").assertExists()
        rule.waitForText("Доступ закончился")
        rule.show("Продлить доступ").assertExists()

        // After the activity is recreated, the cabinet is still listed.
        rule.activityRule.scenario.recreate()
        rule.show("ООО Тестовый склад").assertExists()
    }

    @Test
    fun refreshLoadsPostingsAndAFailingCabinetShowsItsFailure() {
        rule.connect()
        rule.waitForText("К сборке: 2", substring = true)
        assertEquals(listOf("7001-0001-1", "7001-0002-1"), postingsShown())
        // 7001-0003-1 is awaiting_deliver, so it is shown but is not among the postings counted to
        // assemble.
        rule.show("7001-0003-1").assertExists()

        // With the Ozon server closed, refresh fails with Connection refused and neither posting
        // to assemble is listed any more.
        stubs.ozon.close()
        rule.click("Обновить")
        rule.waitForText("Connection refused", substring = true)
        assertTrue(postingsShown().isEmpty())
    }

    @Test
    fun searchFindsPostingsByBarcodeOfferSkuAndNumber() {
        rule.connect()
        rule.waitForText("К сборке: 2", substring = true)
        fun search(query: String): List<String> {
            rule.type("Штрихкод, артикул, SKU или № отправления", query)
            return postingsShown()
        }
        // Searches in turn by a shared barcode, an offer id, the socks' SKU 2100002 (only in
        // 7001-0001-1) and a posting number.
        assertEquals(listOf("7001-0001-1"), search("4601234567893"))
        assertEquals(listOf("7001-0002-1"), search("CAP-1"))
        assertEquals(listOf("7001-0001-1"), search("2100002"))
        assertEquals(listOf("7001-0002-1"), search("7001-0002-1"))
        // An unknown EAN-13 finds nothing. The message counts 4 barcodes, the distinct ones in
        // stubData, because 4601234567893 is shared.
        assertEquals(emptyList<String>(), search("4600000000000"))
        rule.show("Считан EAN-13: 4600000000000. Среди 4 штрихкодов, полученных из Ozon, такого кода нет.").assertExists()
        rule.click("Сбросить поиск")
        assertEquals(listOf("7001-0001-1", "7001-0002-1"), postingsShown())
        // A scanned product code filters like a typed query: 4601234567817 is the cap's, so only
        // 7001-0002-1 stays.
        rule.click("Сканировать товар", substring = true)
        rule.type("Код", "4601234567817")
        rule.click("Применить код")
        assertEquals(listOf("7001-0002-1"), postingsShown())
    }

    @Test
    fun removingTheOnlyCabinetReturnsToTheWelcome() {
        rule.connect()
        rule.waitForText("К сборке: 2", substring = true)
        // Deleting the only cabinet returns to the welcome screen with the demo button.
        rule.onNodeWithContentDescription("Удалить").performClick()
        rule.waitForText("Собрать учебный заказ")
        assertTrue(rule.onAllNodesWithText("ООО Тестовый склад").fetchSemanticsNodes().isEmpty())
    }
}
