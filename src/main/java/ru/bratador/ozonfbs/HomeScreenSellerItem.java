/*
 * Draws one seller as a card in a lazy list item, together with that seller's state from the
 * shared store. After the change-flag check, it reads the Seller at the index, looks up its
 * snapshot and failure text by client id, and takes its license text. The card is enabled only
 * while the store is not busy. A renew handler is built only when the store says the license needs
 * renewal, and a remove handler is built on every run. Both handlers are remembered against the
 * store and seller instances, and everything is passed to SellerCard.
 */
package ru.bratador.ozonfbs;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

// Item content of the sellers list on the home screen.
public final class HomeScreenSellerItem implements Function4 {
    final List<?> items;
    final AppStore store;

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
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
            Seller seller = (Seller) items.get(index);
            composer.startReplaceGroup(-1808261094);
            ComposerKt.sourceInformation(composer, "CN(seller)*224@12600L24,221@12319L306:MainActivity.kt#aqsyen");
            SellerSnapshot snapshot = store.getSnapshots().get(seller.getClientId());
            String failure = store.getFailures().get(seller.getClientId());
            String license = store.licenseText(seller);
            boolean enabled = !store.getBusy();
            Function0 onRenew;
            // Each branch opens its own replace group. This puts the remembered renew handler in a
            // group of its own, apart from the remove handler's slot, so slot positions stay
            // consistent whichever branch ran last time.
            if (store.licenseNeedsRenewal(seller)) {
                composer.startReplaceGroup(-1808063222);
                ComposerKt.sourceInformation(composer, "223@12527L33");
                ComposerKt.sourceInformationMarkerStart(composer, 80222712, "CC(remember):MainActivity.kt#9igjgp");
                // A new LicenseHelpAction is made when either the store or the seller is a
                // different instance, or when nothing was remembered yet.
                boolean invalid = composer.changedInstance(store) | composer.changedInstance(seller);
                Object remembered = composer.rememberedValue();
                if (invalid || remembered == Composer.Companion.getEmpty()) {
                    remembered = new LicenseHelpAction(store, seller);
                    composer.updateRememberedValue(remembered);
                }
                onRenew = (Function0) remembered;
                ComposerKt.sourceInformationMarkerEnd(composer);
                composer.endReplaceGroup();
            } else {
                composer.startReplaceGroup(-1808024442);
                composer.endReplaceGroup();
                onRenew = null;
            }
            ComposerKt.sourceInformationMarkerStart(composer, 80225039, "CC(remember):MainActivity.kt#9igjgp");
            // This follows the same rule as the renew handler: the handler is recreated only for a
            // new store or seller instance or an empty slot. The card therefore keeps one
            // RemoveSellerAction per seller.
            boolean invalid = composer.changedInstance(store) | composer.changedInstance(seller);
            Object remembered = composer.rememberedValue();
            if (invalid || remembered == Composer.Companion.getEmpty()) {
                remembered = new RemoveSellerAction(store, seller);
                composer.updateRememberedValue(remembered);
            }
            Function0 onAction = (Function0) remembered;
            ComposerKt.sourceInformationMarkerEnd(composer);
            // The last argument packs stability flags for each argument. Seller.$stable sits in
            // the low bits for seller, and SellerSnapshot.$stable is shifted left by 3 into the
            // bits for snapshot.
            MainActivityKt.SellerCard(seller, snapshot, failure, license, enabled, onRenew, onAction, composer,
                    Seller.$stable | SellerSnapshot.$stable << 3);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
    }

    public HomeScreenSellerItem(List<?> items, AppStore store) {
        this.items = items;
        this.store = store;
    }
}
