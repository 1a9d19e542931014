/*
 * Its invoke forwards, through interface delegation, to the given view model's join.
 */
package com.pelvotra.app.ui.card

internal class JoinAction(vm: CardDetailViewModel) : () -> Unit by vm::join
