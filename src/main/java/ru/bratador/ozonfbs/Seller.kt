package ru.bratador.ozonfbs

/** One connected marketplace cabinet, as Ozon's seller info names it. */
data class Seller(
    val clientId: String,
    val name: String,
    val inn: String,
)
