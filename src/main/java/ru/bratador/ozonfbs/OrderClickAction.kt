/*
 * Callback that forwards its bound order match to onOrder when invoked.
 */
package ru.bratador.ozonfbs

class OrderClickAction(private val onOrder: (OrderMatch) -> Unit, private val match: OrderMatch) : () -> Unit {
    override fun invoke() {
        onOrder(match)
    }
}
