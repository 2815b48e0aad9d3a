/*
 * Key for position index, computed by key from items[index].
 */
package ru.bratador.ozonfbs

class HomeScreenSellerItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
