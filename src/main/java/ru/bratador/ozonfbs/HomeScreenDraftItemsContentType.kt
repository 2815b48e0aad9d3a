/*
 * Applies contentType to the item at the given index of items.
 */
package ru.bratador.ozonfbs

class HomeScreenDraftItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
