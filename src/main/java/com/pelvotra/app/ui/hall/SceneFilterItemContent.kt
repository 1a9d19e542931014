package com.pelvotra.app.ui.hall

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.State
import com.pelvotra.app.data.SceneMeta
import com.pelvotra.app.ui.components.ComponentsKt

class SceneFilterItemContent(
    private val items: List<Any?>,
    private val vm: HallViewModel,
    private val stateDelegate: State<HallState>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    public override operator fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")

        // Mark the parameters that changed since the last composition
        var dirty = changed
        if ((changed and 6) == 0)
            dirty = dirty or if (composer.changed(scope)) 4 else 2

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

        // Throws if items holds anything other than SceneMeta at this index.
        val sceneMeta = items[index] as SceneMeta
        composer.startReplaceGroup(-197259609)
        ComposerKt.sourceInformation(composer, "C*218@9344L29,218@9294L79:HallScreen.kt#b4fbxv")
        val label = sceneMeta.label
        // A pill is selected when its key equals the scene held in the current state.
        val selected = stateDelegate.value.scene == sceneMeta.key
        ComposerKt.sourceInformationMarkerStart(composer, 1379111658, "CC(remember):HallScreen.kt#9igjgp")
        // A new handler is built only when vm or sceneMeta changes, so FilterPill keeps the same
        // lambda otherwise.
        val invalid = composer.changedInstance(vm) or composer.changedInstance(sceneMeta)
        var remembered = composer.rememberedValue()
        if (invalid || remembered === Composer.Empty) {
            remembered = SelectSceneAction(vm, sceneMeta)
            composer.updateRememberedValue(remembered)
        }
        val onClick = remembered as Function0<Unit>
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComponentsKt.FilterPill(
            label,
            selected,
            null,
            onClick,
            composer,
            0, 4
        )
        composer.endReplaceGroup()

        if (ComposerKt.isTraceInProgress())
            ComposerKt.traceEventEnd()
    }
}
