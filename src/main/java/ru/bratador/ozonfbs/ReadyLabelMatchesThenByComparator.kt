/*
 * Applies the given comparator first and, only on a tie, orders matches by id descending, because
 * b's id is compared against a's.
 */
package ru.bratador.ozonfbs

class ReadyLabelMatchesThenByComparator(
        private val thenByDescending: Comparator<OrderMatch>
    ) : Comparator<OrderMatch> {
        override fun compare(a: OrderMatch, b: OrderMatch): Int {
            val previousComparison = thenByDescending.compare(a, b)
            return if (previousComparison != 0) previousComparison else compareValues(b.id, a.id)
        }
    }
