package ru.bratador.ozonfbs

object DemoRules {
    /** Every unit is scanned, and every unit has its mark when the product needs one. */
    fun ready(quantity: Int, scanned: Int, marked: Int, markRequired: Boolean): Boolean =
        scanned == quantity && (!markRequired || marked == quantity)

    /** A training mark must carry the GTIN of the training product it is scanned for. */
    fun validateMark(raw: String, gtin: String) {
        check(GS1DataMatrix.gtin14(raw) == gtin) { "Этот учебный КИЗ относится к другому товару." }
    }
}
