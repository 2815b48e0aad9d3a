/*
 * Content type for position index, computed by contentType from items[index].
 */
package ru.bratador.ozonfbs

class HomeScreenSellerItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
