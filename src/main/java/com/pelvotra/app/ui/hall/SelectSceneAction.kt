/*
 * Click action that tells the view model to select the bound scene by its key.
 */
package com.pelvotra.app.ui.hall

import com.pelvotra.app.data.SceneMeta

internal class SelectSceneAction(
    private val vm: HallViewModel,
    private val scene: SceneMeta
) : () -> Unit {
    override fun invoke() {
        vm.selectScene(scene.key)
    }
}
