// Stand-in (stubs/): the app's licence server, which can't be had here; it always refuses.
package stubs

import stubs.StubHttps.reply
import stubs.StubHttps.url

/**
 * Stand-in for the app's licence server, which can't be had here. It always refuses: every check
 * answers that access has ended. /renew answers with a page that says renewal is not possible here.
 */
class LicenseServerStub : AutoCloseable {
    private val server = StubHttps.server()

    val url: String get() = server.url()

    init {
        server.createContext("/v1/license/check") { exchange ->
            exchange.requestBody.use { it.readBytes() }
            exchange.reply(200, """{"status":"expired","expires_at":0}""".toByteArray())
        }
        server.createContext("/renew") { exchange ->
            exchange.reply(200, "Продление недоступно: это заглушка сервера доступа.".toByteArray(), "text/plain; charset=utf-8")
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
