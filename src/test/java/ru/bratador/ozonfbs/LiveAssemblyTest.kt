/*
 * Runs full assemblies with an active licence against StubServers. It scans units and marks into a
 * posting, checks the order and the marks in Ozon, assembles, then prints, saves and exports.
 * @Before connects, waits until every child job of the AppStore viewModelScope has finished, and
 * only then writes an active licence into store.licenses. That way a check still running cannot
 * replace it afterwards. The tests then read back what the servers recorded (status, marks) and
 * what the app wrote under filesDir.
 */
package ru.bratador.ozonfbs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import java.io.File
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveAssemblyTest {
    @get:Rule(order = 0) val fresh = FreshApplicationRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val stubs = StubServers(stubData())
    /**
     * These are two boots marks, one written with printed (01)/(21) brackets and one in raw form
     * with a GS separator. Both must be accepted, and later both are reported to the server.
     */
    private val bootMarks = listOf("(01)04601234567800(21)BOOT-A1", "0104601234567800\u001d21BOOT-A2")
    private val sockMark = "(01)04601234567893(21)SOCK-1"

    @Before
    fun connectWithALicence() {
        rule.connect()
        rule.waitForText("К сборке: 2", substring = true)
        // The licence stand-in always refuses: once its checks are done, the test sets the seller's
        // licence itself.
        val store = ViewModelProvider(rule.activity)[AppStore::class.java]
        // Waits up to 10 s until no child of the store's scope job is active. The lookup relies on
        // viewModelScope carrying a Job.
        rule.waitUntil(10_000) { store.viewModelScope.coroutineContext[Job]!!.children.none { it.isActive } }
        val now = System.currentTimeMillis()
        // The expiry is set one day (86 400 000 ms) ahead, so the licence text shows 1 day left.
        store.licenses[CLIENT_ID] = LicenseState("active", now + 86_400_000L, now)
        rule.waitForText("Лицензия активна · осталось 1 дн.")
    }

    @After fun stop() = stubs.close()

    private fun scan(button: String, code: String) {
        rule.click(button, substring = true)
        rule.type("Код", code)
        rule.click("Применить код")
    }

    private fun dismiss(message: String) {
        rule.waitForText(message)
        rule.click("Понятно")
    }

    private fun assembleBootsAndSocks() {
        rule.click("7001-0001-1")
        // In stubData, 4601234567893 belongs to both boots and socks, so the app asks which
        // product is meant. Choosing socks fills the one sock unit.
        scan("Сканировать единицу товара", "4601234567893")
        rule.onNodeWithText("Один штрихкод у нескольких товаров").assertExists()
        rule.click("Носки · SOCKS-2")
        // Two scans of the boots' own barcode fill the boots' quantity of 2.
        repeat(2) { scan("Сканировать единицу товара", "4601234567800") }
        (bootMarks + sockMark).forEach { scan("Сканировать DataMatrix", it) }
        rule.click("Проверить заказ в Ozon")
        rule.waitForText("Проверено в Ozon · заказ не изменён")
        rule.click("Проверить КИЗ в Ozon")
        rule.waitForText("Ozon принял считанные КИЗ: 3 · заказ не изменён")
        rule.click("Собрать заказ")
        rule.click("Собрать в Ozon")
        rule.waitForText("Этикетка готова")
    }

    @Test
    fun assembleInTheApiThenPrintAndSaveTheLabel() {
        assembleBootsAndSocks()
        // After assembly the server has moved the posting to awaiting_deliver and stored exactly
        // the two boots marks, in scan order.
        assertEquals("awaiting_deliver", stubs.ozon.status("7001-0001-1"))
        assertEquals(bootMarks, stubs.ozon.marks("7001-0001-1"))
        // Exactly one label file must exist under filesDir/labels; it is a PDF that names the
        // posting.
        val label = File(rule.activity.filesDir, "labels").listFiles()!!.single()
        assertTrue(label.readText(Charsets.ISO_8859_1).let { it.startsWith("%PDF-") && "Posting 7001-0001-1" in it })

        rule.click("Распечатать через приложение")
        // Printing goes through a chooser whose inner ACTION_VIEW intent opens the label's content
        // URI, with the file name URI-encoded.
        val print = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, print.action)
        assertEquals("content://ru.bratador.ozonfbs.files/labels/${Uri.encode(label.name)}", print.data.toString())

        rule.click("Сохранить PDF в файлы")
        val create = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        val chosen = File(rule.activity.cacheDir, "chosen.pdf")
        // Simulates the user picking a file: the result carries a file URI in cacheDir, and the
        // bytes written there must equal the label's.
        shadowOf(rule.activity).receiveResult(create, Activity.RESULT_OK, Intent().setData(Uri.fromFile(chosen)))
        rule.waitForIdle()
        assertArrayEquals(label.readBytes(), chosen.readBytes())
    }

    @Test
    fun scansAndChecksRefuseWhatDoesNotFit() {
        rule.click("7001-0001-1")
        // 4601234567817 is the cap's barcode, which is not in this posting, so the scan is
        // refused.
        scan("Сканировать единицу товара", "4601234567817")
        dismiss("\u042d\u0442\u043e\u0442 \u0448\u0442\u0440\u0438\u0445\u043a\u043e\u0434 \u043d\u0435 \u043e\u0442\u043d\u043e\u0441\u0438\u0442\u0441\u044f \u043a \u0442\u043e\u0432\u0430\u0440\u0430\u043c \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f.")
        // Three scans for a quantity of 2: the third is refused.
        repeat(3) { scan("Сканировать единицу товара", "4601234567800") }
        dismiss("Нужное количество этого товара уже отсканировано.")
        // A mark with no GTIN cannot be routed to any product.
        scan("Сканировать DataMatrix", "NO-GTIN-123")
        dismiss("Не найден GTIN в DataMatrix.")
        // Scanning the same mark twice gets the second scan refused as already in the draft.
        repeat(2) { scan("Сканировать DataMatrix", bootMarks[0]) }
        dismiss("Этот КИЗ уже использован в черновике сборки.")
        rule.click("Собрать заказ")
        rule.click("Собрать в Ozon")
        // Assembly is refused because the order check in Ozon was not run.
        dismiss("Сначала выполните безопасную проверку заказа.")
        rule.click("Очистить локальную сборку")
        // Clearing the local assembly resets the unit counter to 0 of 2.
        rule.show("Единицы: 0 из 2").assertExists()
    }

    @Test
    fun marksScannedInReverseOrderGoToTheProductsOfTheirGtin() {
        rule.click("7001-0002-1")
        listOf("4601234567817", "4601234567824").forEach { scan("Сканировать единицу товара", it) }
        rule.click("Проверить заказ в Ozon")
        rule.waitForText("Проверено в Ozon · заказ не изменён")
        listOf("(01)04601234567824(21)SCARF-1", "(01)04601234567817(21)CAP-1").forEach { scan("Сканировать DataMatrix", it) }
        rule.click("Проверить КИЗ в Ozon")
        rule.waitForText("Ozon принял считанные КИЗ: 2 · заказ не изменён")
        rule.click("Собрать заказ")
        rule.click("Собрать в Ozon")
        rule.waitForText("Этикетка готова")
    }

    @Test
    fun completedAndReadyPostingsGetTheirLabelsAndKeptMarksExport() {
        assembleBootsAndSocks()
        rule.click("Назад")
        // The button text starts with two spaces, which an exact match needs. The already
        // assembled posting offers its label again.
        rule.click("  Получить этикетку снова")
        rule.waitForText("Этикетка готова")
        rule.click("Назад")
        rule.click("7001-0003-1")
        // 7001-0003-1 is awaiting_deliver in stubData, so it offers its label without any
        // assembly.
        rule.click("  Получить этикетку")
        rule.waitForText("Этикетка готова")
        rule.show("Этикетка-7001-0003-1", substring = true).assertExists()
        rule.click("Назад")

        // The export is shared through a chooser as one JSON file from filesDir/exports. Its
        // data_matrix values must be exactly the three scanned marks, including the sock mark the
        // server did not keep. They are compared as sets, so order does not matter.
        rule.click("Экспортировать сохранённые КИЗ")
        val sent = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val export = File(rule.activity.filesDir, "exports").listFiles()!!.single()
        assertEquals("content://ru.bratador.ozonfbs.files/exports/${Uri.encode(export.name)}", uri.toString())
        val entries = JSONArray(export.readText())
        assertEquals((bootMarks + sockMark).toSet(), List(entries.length()) { entries.getJSONObject(it).getString("data_matrix") }.toSet())
    }
}
