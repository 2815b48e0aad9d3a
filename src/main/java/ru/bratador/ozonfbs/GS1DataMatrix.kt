package ru.bratador.ozonfbs

object GS1DataMatrix {
    private val bracketed = Regex("""^\(01\)(\d{14})""")
    private val raw = Regex("""^01(\d{14})""")

    /**
     * The GTIN-14 of a mark: "(01)" + 14 digits as printed, or "01" + 14 digits as a scanner sends
     * it, after an optional "]d2" symbology id or FNC1/GS character. Anything else gives null.
     */
    fun gtin14(mark: String): String? {
        val code = mark.trim().removePrefix("]d2").trimStart('\u001d', '\u00e8')
        return (bracketed.find(code) ?: raw.find(code))?.groupValues?.get(1)
    }
}
