/*
 * Builds a fixed demo seller, five postings, and barcodes and marking codes derived from each SKU,
 * so the flow can run without a store. snapshot combines postings() with barcode() into a
 * SellerSnapshot. requireMatch accepts only this seller and these postings. Each call to
 * postings() builds a new list, so the membership check depends on how Posting defines equals.
 */
package ru.bratador.ozonfbs

object DemoData {
    const val SELLER = "demo-ozon-local"

    /**
     * A getter, so each access builds a new Seller whose clientId is SELLER, the value
     * requireMatch checks.
     */
    val seller: Seller
        get() = Seller(
            clientId = SELLER,
            name = "Учебный магазин · ДЕМО",
            inn = "",
        )

    /**
     * Only the first two postings pass a fifth argument, a set holding their own SKU, and
     * DEMO-1003-1 has quantity 2.
     */
    fun postings(): List<Posting> = listOf(
        Posting(
            "DEMO-1001-1",
            "awaiting_packaging",
            listOf(Product(900001, "DEMO-SHOES-42", "Учебные кроссовки · размер 42", 1)),
            null,
            setOf(900001L),
        ),
        Posting(
            "DEMO-1002-1",
            "awaiting_packaging",
            listOf(Product(900002, "DEMO-SHOES-43", "Учебные кроссовки · размер 43", 1)),
            null,
            setOf(900002L),
        ),
        Posting(
            "DEMO-1003-1",
            "awaiting_packaging",
            listOf(Product(900003, "DEMO-SHIRT-M", "Учебная футболка · M", 2)),
            null,
        ),
        Posting(
            "DEMO-1004-1",
            "awaiting_packaging",
            listOf(Product(900004, "DEMO-BAG", "Учебная сумка", 1)),
            null,
        ),
        Posting(
            "DEMO-1005-1",
            "awaiting_packaging",
            listOf(Product(900005, "DEMO-CAP", "Учебная кепка", 1)),
            null,
        ),
    )

    /**
     * Any SKU outside the five demo ones throws IllegalStateException, so gtin, mark and snapshot
     * fail for it too.
     */
    fun barcode(sku: Long): String = when (sku) {
        900001L -> "2000000000015"
        900002L -> "2000000000022"
        900003L -> "2000000000039"
        900004L -> "2000000000046"
        900005L -> "2000000000053"
        else -> error("Неизвестный учебный товар")
    }

    /**
     * Prefixes a zero, so SKU 900001 gives 02000000000015, fourteen digits.
     */
    fun gtin(sku: Long): String = "0${barcode(sku)}"

    /**
     * Example: mark(900003, 2) gives (01)02000000000039(21)DEMO-900003-2.
     */
    fun mark(sku: Long, unit: Int): String = "(01)${gtin(sku)}(21)DEMO-$sku-$unit"

    fun snapshot(): SellerSnapshot {
        val postings = postings()
        return SellerSnapshot(
            postings = postings,
            barcodes = postings()
                .flatMap { it.products }
                .associate { it.sku to setOf(barcode(it.sku)) },
            loadedAtMillis = System.currentTimeMillis(),
        )
    }

    fun requireMatch(match: OrderMatch) {
        // Throws IllegalArgumentException with this message unless both the seller id and the
        // posting match.
        require(match.seller.clientId == SELLER && match.posting in postings()) {
            "Это не учебное отправление."
        }
    }
}
