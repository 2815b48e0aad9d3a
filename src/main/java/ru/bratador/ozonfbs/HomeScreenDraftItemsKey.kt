/*
 * Returns key applied to the item at the given index.
 */
package ru.bratador.ozonfbs

class HomeScreenDraftItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
