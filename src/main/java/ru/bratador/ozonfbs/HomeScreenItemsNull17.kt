package ru.bratador.ozonfbs

/**
 * Ignores its argument and returns null for every item.
 */
object HomeScreenItemsNull17 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
