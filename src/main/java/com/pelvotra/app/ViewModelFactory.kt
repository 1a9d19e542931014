/*
 * Lets a composable get a ViewModel built by a plain lambda: rememberVM passes the lambda through
 * vmFactory to viewModel(), which keeps the instance per key.
 */
package com.pelvotra.app

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

/** 以 factory lambda 创建 ViewModel。 */
@Composable
inline fun <reified T : ViewModel> rememberVM(key: String? = null, noinline create: () -> T): T =
    viewModel(key = key, factory = vmFactory(create))

fun <T : ViewModel> vmFactory(create: () -> T): ViewModelProvider.Factory =
    object : ViewModelProvider.Factory {
        // modelClass is ignored, so the cast holds only when the requested type matches what
        // create returns.
        @Suppress("UNCHECKED_CAST")
        override fun <VM : ViewModel> create(modelClass: Class<VM>): VM = create() as VM
    }
