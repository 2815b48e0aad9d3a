/*
 * Orders matches by posting shipment date, latest first; a null date becomes empty and sorts last.
 */
package ru.bratador.ozonfbs

class ReadyLabelMatchesComparator : Comparator<OrderMatch> {
        override fun compare(a: OrderMatch, b: OrderMatch): Int = compareValues(
            b.posting.shipmentDate.orEmpty(),
            a.posting.shipmentDate.orEmpty()
        )
    }
