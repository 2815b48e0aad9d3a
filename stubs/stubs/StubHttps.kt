// Stand-in (stubs/) support: the HTTPS server on localhost that the stand-ins answer on.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Part of the stubs/ stand-ins: an HTTPS server on 127.0.0.1 (a free port) with the self-signed key
 * that the build makes with keytool. Its file is the JVM's trust store (javax.net.ssl.trustStore), so
 * the app trusts these servers and no others are needed.
 */
internal object StubHttps {
    fun server(): HttpsServer {
        val password = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(checkNotNull(System.getProperty("javax.net.ssl.trustStore")) { "javax.net.ssl.trustStore is not set" })
                .inputStream().use { load(it, password) }
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        }
    }

    fun HttpsServer.url() = "https://127.0.0.1:${address.port}"

    fun HttpExchange.reply(status: Int, body: ByteArray, type: String = "application/json") {
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(status, body.size.toLong())
        responseBody.use { it.write(body) }
    }
}
