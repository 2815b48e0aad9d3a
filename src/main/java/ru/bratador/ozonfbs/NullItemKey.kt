/*
 * Key function that gives every list item a null key.
 */
package ru.bratador.ozonfbs

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
