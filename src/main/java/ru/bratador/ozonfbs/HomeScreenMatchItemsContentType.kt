/*
 * Turns an index into a content type by applying contentType to items[index].
 */
package ru.bratador.ozonfbs

class HomeScreenMatchItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
