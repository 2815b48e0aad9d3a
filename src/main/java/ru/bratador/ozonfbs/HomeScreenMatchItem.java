/*
 * Draws one matched order as a card inside a lazy list item. The generic invoke unboxes its four
 * arguments and calls the typed invoke, which checks the change flags and either skips to the
 * group end or runs. When it runs, it reads the OrderMatch at the given index from items and wraps
 * it in a MatchCardContent with the shared store and onLabel callback. That content goes to
 * CardBlock as the card's column body, between a start and an end replace group.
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

// Item content of the matched orders list on the home screen.
public final class HomeScreenMatchItem implements Function4 {
    /**
     * Looked up by index on each run. Elements must be OrderMatch instances, or the cast throws
     * ClassCastException.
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
        // Worked case: the caller passes 0 and both scope and index are unchanged, so dirty
        // becomes 2 | 16 = 18. Masking with 0x93 gives 18, not 146, so the body still runs.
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
            OrderMatch match = (OrderMatch) items.get(index);
            composer.startReplaceGroup(1389461969);
            ComposerKt.sourceInformation(composer, "CN(match)*287@16930L456,287@16920L466:MainActivity.kt#aqsyen");
            MatchCardContent content = new MatchCardContent(match, store, onLabel);
            Function3<ColumnScope, Composer, Integer, Unit> body = (column, c, changed1) -> {
                content.invoke(column, c, changed1);
                return Unit.INSTANCE;
            };
            MainActivityKt.CardBlock((Function3) ComposableLambdaKt.rememberComposableLambda(-690919582, true,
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

    public HomeScreenMatchItem(List<?> items, AppStore store, Function1 onLabel) {
        this.items = items;
        this.store = store;
        this.onLabel = onLabel;
    }
}
