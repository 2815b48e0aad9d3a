package ru.bratador.ozonfbs

/** Thrown when the seller's licence does not permit a new assembly; the UI opens the licence help. */
class LicenseAccessException(val seller: Seller) :
    IllegalStateException("Доступ для кабинета «${seller.name}» не активен. Продлите доступ, чтобы продолжить сборку.")
