/*
 * Orders assembly drafts by updatedAt, newest first, because the arguments are swapped.
 */
package ru.bratador.ozonfbs

private class DraftUpdatedDescending : Comparator<AssemblyDraft> {
    override fun compare(
        left: AssemblyDraft,
        right: AssemblyDraft,
    ): Int = compareValues(right.updatedAt, left.updatedAt)
}
