/*
 * Draws one order as a clickable card in a lazy list item. The typed invoke, reached through the
 * boxed one, checks the change flags and then reads the OrderMatch at the index from items. A
 * click handler wrapping onOrder and that order is kept in the composer's remembered slot and
 * rebuilt only when needed. OrderCard is then drawn with the order and that handler.
 */
package ru.bratador.ozonfbs;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

// Item content of the orders list on the home screen.
public final class HomeScreenOrderItem implements Function4 {
    final List<?> items;
    final Function1 onOrder;

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        // Flags already set by the caller win; any missing scope or index flags come from asking
        // the composer.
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
            composer.startReplaceGroup(95902911);
            ComposerKt.sourceInformation(composer, "CN(it)*323@19553L15,323@19539L29:MainActivity.kt#aqsyen");
            ComposerKt.sourceInformationMarkerStart(composer, 1942756726, "CC(remember):MainActivity.kt#9igjgp");
            // The handler is rebuilt when onOrder differs by equality, when the order is another
            // instance, or when the slot is still empty on first composition. Otherwise the
            // previous OrderClickAction is reused, so OrderCard keeps receiving the same handler
            // object.
            boolean invalid = composer.changed(onOrder) | composer.changedInstance(match);
            Object remembered = composer.rememberedValue();
            if (invalid || remembered == Composer.Companion.getEmpty()) {
                remembered = new OrderClickAction(onOrder, match);
                composer.updateRememberedValue(remembered);
            }
            Function0 onClick = (Function0) remembered;
            ComposerKt.sourceInformationMarkerEnd(composer);
            MainActivityKt.OrderCard(match, onClick, composer, OrderMatch.$stable);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // Keeps the output from the last run when shouldExecute returns false.
            composer.skipToGroupEnd();
        }
    }

    public HomeScreenOrderItem(List<?> items, Function1 onOrder) {
        this.items = items;
        this.onOrder = onOrder;
    }
}
