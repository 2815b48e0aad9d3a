/*
 * Turns an index into its item's key; out-of-range indexes throw.
 */
package ru.bratador.ozonfbs

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
