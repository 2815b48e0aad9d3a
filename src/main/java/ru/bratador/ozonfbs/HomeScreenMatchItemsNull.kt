/*
 * Ignores its argument and gives null for every item.
 */
package ru.bratador.ozonfbs

object HomeScreenMatchItemsNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
