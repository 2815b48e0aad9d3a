/*
 * Content-type function that assigns null to every item it receives.
 */
package ru.bratador.ozonfbs

object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
