// Stand-in (stubs/) support: starts the API replacement and the licence stand-in and points the app at them.
package stubs

import org.json.JSONObject

/** Starts both stand-ins on localhost and points the app's settings (ServerSettings) at them. */
class StubServers(data: JSONObject) : AutoCloseable {
    val ozon = OzonSellerApiStub(data)
    val license = LicenseServerStub()

    init {
        System.setProperty("ozonfbs.ozon.api", ozon.url)
        System.setProperty("ozonfbs.license.server", license.url)
    }

    override fun close() {
        ozon.close()
        license.close()
    }
}
