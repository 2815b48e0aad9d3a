/*
 * Looks up items[index] and returns the key computed from it.
 */
package ru.bratador.ozonfbs

class HomeScreenOrderItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
