/*
 * Any item maps to null, so every element gets the same result.
 */
package ru.bratador.ozonfbs

object HomeScreenSellerItemsNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
