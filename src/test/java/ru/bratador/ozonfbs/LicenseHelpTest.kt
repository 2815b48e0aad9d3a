/*
 * Checks what the app does for a connected cabinet whose licence is not active. It covers the
 * renewal help dialog, its recheck messages, the renewal link, and the help that opens in place of
 * a first scan. Each test connects through StubServers in @Before and waits for the posting count.
 * @After closes the servers, and one test closes only the licence server to force a failed check.
 */
package ru.bratador.ozonfbs

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
class LicenseHelpTest {
    @get:Rule(order = 0) val fresh = FreshApplicationRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Each test instance creates its own servers, and stop() closes them after the test.
     */
    private val stubs = StubServers(stubData())

    @Before
    fun connect() {
        rule.connect()
        // Waiting for the count ensures the cabinet's postings are loaded before any licence text
        // is checked.
        rule.waitForText("К сборке: 2", substring = true)
    }

    @After fun stop() = stubs.close()

    @Test
    fun renewalHelpChecksAgainAndOpensTheRenewalPage() {
        rule.show("Доступ закончился").assertExists()
        rule.click("Продлить доступ")
        rule.onNodeWithText("Доступ · ООО Тестовый склад").assertExists()
        rule.click("Проверить ещё раз")
        // While the licence server answers, a recheck reports that access is not active yet.
        rule.waitForText("Доступ пока не активен. Если только что оплатили, подождите минуту и проверьте ещё раз.")

        // Closing only the licence server turns the next recheck into the network-failure message,
        // while the Ozon server stays up.
        stubs.license.close()
        rule.click("Проверить ещё раз")
        rule.waitForText("Не удалось проверить доступ. Проверьте интернет и попробуйте ещё раз.")

        rule.click("Перейти к продлению")
        val renewal = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, renewal.action)
        // The renewal page is the licence server's URL plus /renew, with the client id as a query
        // parameter, opened with ACTION_VIEW.
        assertEquals("${stubs.license.url}/renew?client_id=$CLIENT_ID", renewal.dataString)
        rule.click("Закрыть")
        // Закрыть dismisses the help, so no node with its title may remain.
        assertTrue(rule.onAllNodesWithText("Доступ · ООО Тестовый склад").fetchSemanticsNodes().isEmpty())
    }

    /** Without a licence, the first scan of 7001-0001-1 opens the help and the count stays. */
    private fun firstScanOpensTheHelp(button: String, code: String, unchanged: String) {
        rule.click("7001-0001-1")
        rule.click(button, substring = true)
        rule.type("Код", code)
        rule.click("Применить код")
        // The help dialog opens in place of counting the scan.
        rule.onNodeWithText("Доступ · ООО Тестовый склад").assertExists()
        rule.click("Закрыть")
        // show scrolls to the counter, which must still read the value it had before the scan.
        rule.show(unchanged).assertExists()
    }

    @Test
    fun aScanWithoutALicenceOpensTheHelpInsteadOfScanning() =
        firstScanOpensTheHelp("Сканировать единицу товара", "4601234567800", "Единицы: 0 из 2")

    @Test
    fun aFirstMarkScanWithoutALicenceOpensTheHelpInsteadOfScanning() =
        firstScanOpensTheHelp("Сканировать DataMatrix", "(01)04601234567800(21)ANY-1", "КИЗ: 0 из 2")
}
