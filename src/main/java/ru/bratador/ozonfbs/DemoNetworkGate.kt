package ru.bratador.ozonfbs

/** Keeps every network call out of the demo: AppStore sets it with the mode, the API clients ask it. */
object DemoNetworkGate {
    @Volatile
    var active = false

    fun requireLive() = check(!active) { "Сетевые действия недоступны в демонстрации." }
}
