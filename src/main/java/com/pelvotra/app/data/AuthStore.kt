/*
 * Persists the signed-in session in private SharedPreferences and mirrors it in a StateFlow for
 * observers. Each update method writes through an editor with apply() and then calls read() to
 * rebuild the session from every stored key, so the flow reflects what is stored rather than the
 * arguments passed in. clear() is the one exception: it wipes the file and sets the session to
 * null directly. Remembered login credentials are handed to a lazily created SavedAccountsStore
 * instead of these preferences.
 */
package com.pelvotra.app.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * JWT persistence backed by SharedPreferences.
 * Exposes [session] as a StateFlow that updates on login/logout/renewal.
 */
class AuthStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("pelvotra_auth", Context.MODE_PRIVATE)

    /**
     * Built on first use, so only save, savedAccounts and removeSavedAccount create it; the
     * application context keeps any Activity from being held.
     */
    private val savedAccountsStore: SavedAccountsStore by lazy {
        SavedAccountsStore(context.applicationContext)
    }

    /**
     * Seeded from disk at construction, so a token saved by an earlier process becomes the initial
     * session.
     */
    private val _session = MutableStateFlow(read())
    val session: StateFlow<AuthSession?> = _session.asStateFlow()

    val token: String?
        get() = _session.value?.token

    val userId: Long?
        get() = _session.value?.userId

    val isLoggedIn: Boolean
        get() = !token.isNullOrBlank()

    /** Credentials are remembered only when both [username] and [password] are non-blank. */
    fun save(
        response: AuthResponse,
        justRegistered: Boolean = false,
        username: String? = null,
        password: String? = null,
    ) {
        // A reply without a token changes nothing: no keys are written, no account is remembered
        // and the flow does not emit.
        val token = response.token ?: return
        // A reply with no user stores id 0, which read() turns back into a null userId; the
        // reply's username takes priority over the one the caller passed.
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putLong(KEY_USER_ID, response.user?.id ?: 0L)
            .putString(KEY_NICKNAME, response.user?.nickname)
            .putString(KEY_AVATAR, response.user?.avatarKey)
            .putString(KEY_USERNAME, response.user?.username ?: username)
            .putBoolean(KEY_JUST_REGISTERED, justRegistered)
            .apply()
        if (!username.isNullOrBlank() && !password.isNullOrBlank()) {
            savedAccountsStore.save(
                username,
                password,
                response.user?.nickname,
                response.user?.avatarKey,
            )
        }
        // apply() updates the in-memory preferences at once, so read() sees the new values even
        // though the disk write may still be pending.
        _session.value = read()
    }

    fun savedAccounts(): List<SavedAccount> = savedAccountsStore.list()

    fun removeSavedAccount(username: String) {
        savedAccountsStore.remove(username)
    }

    /** Persists a renewed JWT from the X-Renewed-Token header. */
    fun updateToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
        _session.value = read()
    }

    /** Updates the stored nickname. */
    fun updateNickname(nickname: String?) {
        prefs.edit().putString(KEY_NICKNAME, nickname).apply()
        _session.value = read()
    }

    /** Updates the stored avatar media key. */
    fun updateAvatar(avatarKey: String?) {
        prefs.edit().putString(KEY_AVATAR, avatarKey).apply()
        _session.value = read()
    }

    fun updateProfile(nickname: String?, avatarKey: String?, username: String?) {
        val current = _session.value
        // Skips the write and the emission when nothing would change; a null username means keep
        // the stored one, so it matches any current username. With no current session the values
        // are always written.
        if (
            current != null &&
            current.nickname == nickname &&
            current.avatarKey == avatarKey &&
            (username == null || current.username == username)
        ) return
        prefs.edit()
            .putString(KEY_NICKNAME, nickname)
            .putString(KEY_AVATAR, avatarKey)
            .also { editor -> if (username != null) editor.putString(KEY_USERNAME, username) }
            .apply()
        _session.value = read()
    }

    fun consumeJustRegistered() {
        prefs.edit().putBoolean(KEY_JUST_REGISTERED, false).apply()
        _session.value = read()
    }

    fun clear() {
        // Removes every key in this preferences file, including the just-registered flag, and
        // emits null without calling read().
        prefs.edit().clear().apply()
        _session.value = null
    }

    private fun read(): AuthSession? {
        val token = prefs.getString(KEY_TOKEN, null)
        if (token.isNullOrBlank()) return null
        // Zero or negative ids, such as the 0 stored when the reply had no user, become null.
        val userId = prefs.getLong(KEY_USER_ID, 0).takeIf { it > 0 }
        return AuthSession(
            token = token,
            userId = userId,
            nickname = prefs.getString(KEY_NICKNAME, null),
            avatarKey = prefs.getString(KEY_AVATAR, null),
            justRegistered = prefs.getBoolean(KEY_JUST_REGISTERED, false),
            username = prefs.getString(KEY_USERNAME, null),
        )
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_USER_ID = "user_id"
        const val KEY_NICKNAME = "nickname"
        const val KEY_AVATAR = "avatar"
        const val KEY_JUST_REGISTERED = "just_registered"
        const val KEY_USERNAME = "username"
    }
}
