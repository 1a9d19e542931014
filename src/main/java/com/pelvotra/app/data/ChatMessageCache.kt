/*
 * Caches message lists as JSON files under the app's files directory, at
 * chat_cache/<userId>/<convId>.json. load reads on the IO dispatcher and returns an empty list on
 * any failure. save keeps the newest 500 messages and writes them after 500 ms, and a newer save
 * for the same key cancels the older pending one. clear and clearAll cancel pending writes before
 * deleting, so writes still in their delay do not recreate the files.
 */
package com.pelvotra.app.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 本地缓存对话消息历史。每 (userId, convId) 单独存一个 JSON 文件。
 *
 * 写文件做了 500ms debounce 防抖：用 ConcurrentHashMap 记录每个 key 的 pending 写任务，
 * 新任务来了就取消旧任务。
 */
class ChatMessageCache(context: Context) {

    private val root = File(context.filesDir, "chat_cache")
    private val gson = Gson()
    private val type = object : TypeToken<List<Message>>() {}.type
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Maps "userId/convId" to the write job still waiting or running for that conversation.
     */
    private val pending = ConcurrentHashMap<String, Job>()

    suspend fun load(userId: Long?, convId: Long): List<Message> {
        userId ?: return emptyList()
        return withContext(Dispatchers.IO) {
            val file = file(userId, convId)
            if (!file.exists()) return@withContext emptyList()
            // A missing, unreadable or malformed file, or JSON that parses to null, yields an
            // empty list rather than an exception.
            runCatching { gson.fromJson<List<Message>>(file.readText(), type) ?: emptyList() }
                .getOrDefault(emptyList())
        }
    }

    fun save(userId: Long?, convId: Long, messages: List<Message>) {
        userId ?: return
        val key = "$userId/$convId"
        // The snapshot is taken now, before the delay: with 620 messages, the last 500 are kept
        // and the first 120 are dropped.
        val snapshot = messages.takeLast(500)  // 只保留最近 500 条
        pending[key]?.cancel()
        pending[key] = scope.launch {
            delay(500)
            runCatching {
                val file = file(userId, convId)
                file.parentFile?.mkdirs()
                file.writeText(gson.toJson(snapshot))
            }
            // Removes only this job's entry, not that of a newer save for the same key.
            pending.remove(key, coroutineContext[Job])
        }
    }

    fun clear(userId: Long) {
        // This cancels pending writes for every user, not only the one being cleared.
        cancelPending()
        runCatching { File(root, userId.toString()).deleteRecursively() }
    }

    /** 删除所有用户的缓存。 */
    fun clearAll() {
        cancelPending()
        runCatching { root.deleteRecursively() }
    }

    private fun cancelPending() {
        pending.values.forEach { it.cancel() }
        pending.clear()
    }

    private fun file(userId: Long, convId: Long) = File(File(root, userId.toString()), "$convId.json")
}
