/*
 * Keeps up to five remembered login accounts as one JSON list in encrypted shared preferences.
 * list reads and parses that list. save and remove rebuild the list and write the whole of it
 * back. If the encrypted preferences cannot be created, prefs stays null: list returns empty and
 * writes do nothing. The methods are synchronized so that read-modify-write steps on one instance
 * don't interleave.
 */
package com.pelvotra.app.data

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class SavedAccountsStore(context: Context) {
    private val gson = Gson()
    private val type = object : TypeToken<List<SavedAccount>>() {}.type
    private val prefs = runCatching {
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        EncryptedSharedPreferences.create(
            "pelvotra_saved_accounts",
            masterKey,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }.getOrNull()

    @Synchronized
    fun list(): List<SavedAccount> {
        val raw = prefs?.getString(KEY_ACCOUNTS, null) ?: return emptyList()
        // Malformed JSON or a null parse result both yield an empty list.
        return runCatching { gson.fromJson<List<SavedAccount>>(raw, type).orEmpty() }.getOrDefault(emptyList())
    }

    @Synchronized
    fun save(username: String, password: String, nickname: String?, avatar: String?) {
        val cleanUsername = username.trim()
        // The username is trimmed first; a blank username or password is silently ignored.
        if (cleanUsername.isBlank() || password.isBlank()) return
        // The newest account goes first, replacing any case-insensitive match. For example, saving
        // "Alice" over [bob, alice] gives [Alice, bob], and then take keeps the first five.
        val next = listOf(SavedAccount(cleanUsername, password, nickname, avatar)) +
            list().filterNot { it.username.equals(cleanUsername, ignoreCase = true) }
        prefs?.edit()?.putString(KEY_ACCOUNTS, gson.toJson(next.take(MAX_ACCOUNTS)))?.apply()
    }

    @Synchronized
    fun remove(username: String) {
        val next = list().filterNot { it.username.equals(username, ignoreCase = true) }
        prefs?.edit()?.putString(KEY_ACCOUNTS, gson.toJson(next))?.apply()
    }

    private companion object {
        const val KEY_ACCOUNTS = "accounts"
        const val MAX_ACCOUNTS = 5
    }
}
