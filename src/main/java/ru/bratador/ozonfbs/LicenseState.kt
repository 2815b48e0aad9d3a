package ru.bratador.ozonfbs

data class LicenseState(
    val status: String,
    val expiresAt: Long,
    val checkedAt: Long
) {
    /**
     * Only trial or active status permits new assembly, and only while expiresAt is strictly after
     * now, both in epoch milliseconds.
     */
    fun permitsNewAssembly(now: Long = System.currentTimeMillis()): Boolean {
        return status in setOf("trial", "active") && expiresAt > now
    }

    fun text(now: Long = System.currentTimeMillis()): String {
        if (!permitsNewAssembly(now)) return "Доступ закончился"
        // Remaining days, rounded up to whole days
        val days = (((expiresAt - now).coerceAtLeast(0L)) + 86_399_999L) / 86_400_000L
        // 1 ms left shows 1 day; 86,400,001 ms left shows 2.
        return when (status) {
            "active" -> "Лицензия активна · осталось $days дн."
            "trial" -> "Пробный доступ · осталось $days дн."
            else -> "Доступ закончился"
        }
    }
}
