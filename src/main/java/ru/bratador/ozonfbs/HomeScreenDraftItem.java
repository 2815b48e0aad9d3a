/*
 * Draws one assembly draft as a card inside a lazy list item. The generic invoke unboxes the
 * scope, index, composer and change flags and forwards them to the typed invoke, which decides
 * from those flags whether to run or skip. When it runs, it takes the draft at the index from
 * items and builds a DraftCardContent from that draft, the shared store and the onLabel callback.
 * It then hands that content to CardBlock as the card's column body, inside its own replace group.
 */
package ru.bratador.ozonfbs;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;

// Item content of the assembly drafts list on the home screen.
public final class HomeScreenDraftItem implements Function4 {
    /**
     * Elements are read by position only. An element that is not an AssemblyDraft makes the cast
     * in invoke throw, and an index past the end throws from get.
     */
    final List<?> items;
    final AppStore store;
    final Function1 onLabel;

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        // Only flag pairs that the caller left empty are filled from the composer. It adds 4 or 2
        // for the scope and 32 or 16 for the index, depending on whether each changed.
        int dirty = changed;
        if ((changed & 6) == 0) {
            dirty |= composer.changed(scope) ? 4 : 2;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Recompose only when the scope or the index changed, or the composer forces it.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            AssemblyDraft draft = (AssemblyDraft) items.get(index);
            composer.startReplaceGroup(338699435);
            ComposerKt.sourceInformation(composer, "CN(draft)*246@14171L568,246@14161L578:MainActivity.kt#aqsyen");
            DraftCardContent content = new DraftCardContent(draft, store, onLabel);
            Function3<ColumnScope, Composer, Integer, Unit> body = (column, c, changed1) -> {
                content.invoke(column, c, changed1);
                return Unit.INSTANCE;
            };
            MainActivityKt.CardBlock((Function3) ComposableLambdaKt.rememberComposableLambda(1091705044, true,
                    body, composer, 54),
                    composer, 6);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
    }

    public HomeScreenDraftItem(List<?> items, AppStore store, Function1 onLabel) {
        this.items = items;
        this.store = store;
        this.onLabel = onLabel;
    }
}
