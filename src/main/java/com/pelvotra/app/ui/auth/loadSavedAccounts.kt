/*
 * Wraps AuthStore.savedAccounts() in an internal suspending extension, returning its list as is.
 */
package com.pelvotra.app.ui.auth

import com.pelvotra.app.data.AuthStore
import com.pelvotra.app.data.SavedAccount

internal suspend fun AuthStore.loadSavedAccounts(): List<SavedAccount> = savedAccounts()
