/*
 * Turns an index into its item's content type; out-of-range indexes throw.
 */
package ru.bratador.ozonfbs

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
