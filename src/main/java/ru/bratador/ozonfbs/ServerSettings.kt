package ru.bratador.ozonfbs

/**
 * The addresses the app talks to. The system properties "ozonfbs.ozon.api" and
 * "ozonfbs.license.server" point them elsewhere (the README's start and the tests use the stubs/
 * servers on this machine).
 */
internal object ServerSettings {
    val ozonApi: String
        get() = System.getProperty("ozonfbs.ozon.api") ?: "https://api-seller.ozon.ru"

    val licenseServer: String?
        get() = System.getProperty("ozonfbs.license.server")
}
