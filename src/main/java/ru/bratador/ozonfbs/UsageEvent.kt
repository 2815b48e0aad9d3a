package ru.bratador.ozonfbs

enum class UsageEvent {
    CONNECT_OPEN,
    DEMO_OPEN,
    DEMO_COMPLETE,
    KEY_CHECK_START,
    KEY_CHECK_SUCCESS,
    KEY_CHECK_FAILURE,
}
