package com.pelvotra.app.ui.hall

import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import com.pelvotra.app.data.Card
import com.pelvotra.app.ui.components.ComponentsKt

class CardItemContent(
    private val items: List<Any?>,
    private val onOpenUser: Function1<Long, Unit>,
    private val onOpenCard: Function1<Long, Unit>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    public override operator fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")

        // Mark the parameters that changed since the last composition
        var dirty = changed
        // Bits 6 clear mean the caller gave no info on scope, so it is checked here: 4 changed, 2
        // unchanged.
        if ((changed and 6) == 0)
            dirty = dirty or if (composer.changed(scope)) 4 else 2

        // Same for index in bits 48: 32 changed, 16 unchanged.
        if ((changed and 48) == 0)
            dirty = dirty or if (composer.changed(index)) 32 else 16

        // Skips only when dirty masked by 147 equals 146, i.e. bits 2, 16 and 128 set and bit 1
        // clear.
        if (!composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }

        if (ComposerKt.isTraceInProgress())
            ComposerKt.traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")

        // Throws if items holds anything other than Card at this index.
        val card = items[index] as Card
        composer.startReplaceGroup(283853583)
        ComposerKt.sourceInformation(composer, "C*253@10893L312:HallScreen.kt#b4fbxv")
        // Page padding goes on the sides only; vertical padding keeps its default.
        val modifier = PaddingKt.`padding_VpY3zN4$default`(Modifier.Companion, ComponentsKt.pagePadding, 0.0f, 2, null)
        ComposerKt.sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)71@3423L130:Box.kt#2w3rfo")
        val boxMeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.TopStart, false)
        ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh")
        val currentCompositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val currentCompositionLocalMap = composer.currentCompositionLocalMap
        val materializeModifier = ComposedModifierKt.materializeModifier(composer, modifier)
        val constructor = ComposeUiNode.Companion.Constructor
        ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp")
        if (composer.applier !is Applier<*>)
            ComposablesKt.invalidApplier()

        composer.startReusableNode()

        // Creates the node on first insertion and reuses the existing one otherwise.
        if (composer.inserting)
            composer.createNode(constructor)
        else
            composer.useNode()
        val constructorImpl = Updater.constructor_impl(composer)
        Updater.set_impl_2(constructorImpl, boxMeasurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
        Updater.set_impl_2(constructorImpl, currentCompositionLocalMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
        val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
        // The hash is pushed to the node only on insertion or when it differs from the stored
        // value.
        if (constructorImpl.inserting || constructorImpl.rememberedValue() != currentCompositeKeyHash) {
            constructorImpl.updateRememberedValue(currentCompositeKeyHash)
            constructorImpl.apply(currentCompositeKeyHash, setCompositeKeyHash)
        }
        Updater.set_impl_2(constructorImpl, materializeModifier, ComposeUiNode.Companion.SetModifier)
        ComposerKt.sourceInformationMarkerStart(composer, -2146730711, "C72@3468L9:Box.kt#2w3rfo")
        ComposerKt.sourceInformationMarkerStart(composer, -1935793359, "C257@11125L23,254@10971L208:HallScreen.kt#b4fbxv")
        ComposerKt.sourceInformationMarkerStart(composer, 1184485785, "CC(remember):HallScreen.kt#9igjgp")
        // A new handler is built only when onOpenCard or card changes, so NeedCard keeps the same
        // lambda otherwise.
        val invalid = composer.changed(onOpenCard) or composer.changedInstance(card)
        var remembered = composer.rememberedValue()
        if (invalid || remembered === Composer.Empty) {
            remembered = OpenCardAction(onOpenCard, card)
            composer.updateRememberedValue(remembered)
        }
        val onClick = remembered as Function0<Unit>
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComponentsKt.NeedCard(
            card,
            onOpenUser,
            onClick,
            composer,
            Card.`$stable`,
            0
        )
        // The ends close the markers opened above, innermost first; the count must match the
        // starts.
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        composer.endNode()
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        composer.endReplaceGroup()

        if (ComposerKt.isTraceInProgress())
            ComposerKt.traceEventEnd()
    }
}
