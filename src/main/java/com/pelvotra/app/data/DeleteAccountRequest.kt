/*
 * Request body with a single field, the password for account deletion.
 */
package com.pelvotra.app.data

data class DeleteAccountRequest(val password: String)
