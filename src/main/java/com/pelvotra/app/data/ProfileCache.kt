/*
 * Keeps an in-memory map from user id to cached nickname and avatar, publishes it as a StateFlow,
 * and mirrors it to SharedPreferences as JSON. init must run first to attach storage and load the
 * saved map. Before that, updates stay in memory and writes do nothing. Each real change schedules
 * a delayed background write of the whole map, while clear cancels any pending write and removes
 * the stored entry.
 */
package com.pelvotra.app.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

object ProfileCache {
    private const val FILE = "profile_cache"
    private const val KEY = "profiles"

    private val gson = Gson()
    private val type: Type = object : TypeToken<Map<Long, CachedProfile>>() {}.type
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var prefs: SharedPreferences? = null
    private var persistJob: Job? = null

    private val _profiles = MutableStateFlow<Map<Long, CachedProfile>>(emptyMap())
    val profiles: StateFlow<Map<Long, CachedProfile>> = _profiles.asStateFlow()

    fun init(context: Context) {
        // Later calls return here, so the stored JSON is loaded only once.
        if (prefs != null) return
        prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        prefs?.getString(KEY, null)?.let { json ->
            _profiles.value = runCatching {
                gson.fromJson<Map<Long, CachedProfile>>(json, type)
            }.getOrNull() ?: emptyMap()
        }
    }

    /**
     * Emits only when this user's entry changes, not on every change to the map.
     */
    fun profileOf(userId: Long): Flow<CachedProfile?> =
        profiles.map { it[userId] }.distinctUntilChanged()

    fun update(userId: Long?, nickname: String?, avatar: String?) {
        updateAll(listOf(ProfileUpdate(userId, nickname, avatar)))
    }

    fun updateAll(updates: List<ProfileUpdate>) {
        var changed = false
        _profiles.update { current ->
            var next = current
            updates.forEach { update ->
                val id = update.userId
                // Null, zero and negative ids are skipped; for example, id 0 never enters the
                // cache.
                if (id == null || id <= 0L) return@forEach
                val prev = next[id]
                // An identical entry is left alone, so repeating an update neither emits nor
                // schedules a write.
                if (prev != null && prev.nickname == update.nickname && prev.avatar == update.avatar) {
                    return@forEach
                }
                // A null nickname or avatar replaces the previous value rather than keeping it.
                next = next + (id to CachedProfile(update.nickname, update.avatar))
                changed = true
            }
            next
        }
        if (changed) schedulePersist()
    }

    fun get(userId: Long): CachedProfile? = _profiles.value[userId]

    fun clear() {
        // Cancelling first stops a pending write from putting the key back after removal.
        persistJob?.cancel()
        _profiles.value = emptyMap()
        prefs?.edit()?.remove(KEY)?.apply()
    }

    // Debounces writes: only the last change within 300 ms is persisted.
    private fun schedulePersist() {
        persistJob?.cancel()
        persistJob = ioScope.launch {
            delay(300L)
            runCatching {
                // Saves the map as it stands when the delay ends, not as it was at scheduling, and
                // any failure is dropped.
                prefs?.edit()?.putString(KEY, gson.toJson(_profiles.value, type))?.apply()
            }
        }
    }
}
