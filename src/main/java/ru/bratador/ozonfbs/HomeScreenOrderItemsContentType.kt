/*
 * Looks up items[index] and returns whatever contentType makes of it.
 */
package ru.bratador.ozonfbs

class HomeScreenOrderItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
