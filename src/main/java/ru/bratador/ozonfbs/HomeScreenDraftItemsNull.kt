/*
 * Returns null for any item, whatever it is.
 */
package ru.bratador.ozonfbs

object HomeScreenDraftItemsNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
