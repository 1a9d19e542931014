/**
 * Part of the stand-in for the app's backend server, which cannot be had here: the in-memory
 * records it keeps, its error type and the small helpers for reading request JSON.
 */
package stubs

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** An error answer: HTTP [status] with body {"code","message"}. */
class ApiError(val status: Int, val code: String, override val message: String) : RuntimeException(message)

internal fun bad(message: String, code: String = "BAD_REQUEST"): Nothing = throw ApiError(400, code, message)
internal fun notFound(message: String = "内容不存在或已删除"): Nothing = throw ApiError(404, "NOT_FOUND", message)
internal fun forbidden(message: String = "没有权限执行此操作"): Nothing = throw ApiError(403, "FORBIDDEN", message)
internal fun conflict(message: String): Nothing = throw ApiError(409, "CONFLICT", message)

internal val random = SecureRandom()
internal fun randomHex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
internal fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
internal fun iso(t: Instant?): String? = t?.let { DateTimeFormatter.ISO_INSTANT.format(it.truncatedTo(ChronoUnit.MILLIS)) }

internal val SCENES = listOf("study", "sport", "meal", "car", "interest", "help", "errand", "friend", "other")

internal fun cardStatusLabel(status: Int) = when (status) {
    0 -> "审核中"; 1 -> "进行中"; 2 -> "已隐藏"; 3 -> "已结束"; 4 -> "待复核"; 5 -> "已拒绝"; 6 -> "已删除"; else -> "未知"
}

/** Typed, forgiving reads of a request's JSON object; a value of the wrong kind is a 400. */
internal class Body(val obj: JsonObject) {
    private fun el(k: String): JsonElement? = obj.get(k)?.takeUnless { it.isJsonNull }
    private fun <T> read(k: String, f: (JsonElement) -> T): T? = el(k)?.let {
        try { f(it) } catch (e: RuntimeException) { bad("参数 $k 格式不正确") }
    }
    fun has(k: String) = el(k) != null
    fun str(k: String): String? = read(k) { if (it.isJsonPrimitive) it.asString else throw IllegalStateException() }
    fun long(k: String): Long? = read(k) { it.asLong }
    fun int(k: String): Int? = read(k) { it.asInt }
    fun longs(k: String): List<Long>? = read(k) { e -> e.asJsonArray.map { it.asLong } }
    fun strs(k: String): List<String>? = read(k) { e -> e.asJsonArray.map { it.asString } }
}

internal class UserRec(val id: Long, val username: String, val email: String, var nickname: String, val createdAt: Instant) {
    var salt = randomHex(8)
    var hash = ""
    var bio = ""
    var avatarKey: String? = null
    var avatarStatus = 0
    var status = 0 // 0 normal, 1 deleted (cancelled account)
    var scenes: List<String> = emptyList()
    fun setPassword(p: String) { salt = randomHex(8); hash = sha256(salt + p) }
    fun checkPassword(p: String) = sha256(salt + p) == hash
}

internal class SessionRec(
    val sid: String, val userId: Long, val platform: String?, val deviceId: String?,
    val createdAt: Instant, var lastActiveAt: Instant,
) {
    var revoked = false
    /** Its tokens, each valid until its own expiry; a renewal adds the newest last. */
    val tokens = LinkedHashMap<String, Instant>()
    val token get() = tokens.keys.last()
    val expiresAt get() = tokens.values.last()
}

internal class Challenge(val id: String, val purpose: String, val x: Int, val y: Int, val bg: ByteArray, val piece: ByteArray, val expiresAt: Instant) {
    var fails = 0
    var spent = false
}

internal class Ticket(val value: String, val purpose: String, val expiresAt: Instant) { var used = false }

internal class EmailCode(val email: String, val purpose: String, val code: String, val sentAt: Instant, val expiresAt: Instant) { var used = false }

internal class MediaRec(val id: Long, val ownerId: Long, val purpose: String, val file: String, val contentType: String, val bytes: ByteArray, var status: Int) {
    var deleted = false
    val url get() = "/media/$file"
}

internal class CardRec(val id: Long, val authorId: Long, val createdAt: Instant) {
    var scene = "other"
    var title = ""
    var description = ""
    var whenType = ""
    var whenText: String? = null
    var placeName = ""
    var headcount = 1
    var reward: Int? = null
    var payNote: String? = null
    var tags: List<String> = emptyList()
    var identity = "nickname"
    var commentMode = "public"
    var status = 1
    var acceptedCount = 0
    var imageIds: List<Long> = emptyList()
    var updatedAt: Instant = createdAt
}

internal class InterestRec(val id: Long, val cardId: Long, val userId: Long, val note: String?, val createdAt: Instant) {
    var status = 0
    var conversationId: Long? = null
}

internal class CommentRec(
    val id: Long, val cardId: Long, val userId: Long, val parentId: Long?, val replyToUserId: Long?, val depth: Int,
    val content: String, val imageIds: List<Long>, val status: Int, val createdAt: Instant,
) { var deleted = false }

internal class ConvRec(val id: Long, val cardId: Long?, val userA: Long, val userB: Long, val createdAt: Instant) {
    var status = 0 // 1 blocked
    val readMark = HashMap<Long, Long>()
    var lastMsgId: Long? = null
    var lastMsgAt: Instant? = null
    fun has(u: Long) = u == userA || u == userB
    fun peer(u: Long) = if (u == userA) userB else userA
}

internal class MsgRec(
    val id: Long, val convId: Long, val senderId: Long, val type: Int, val content: String?, val imageIds: List<Long>,
    val mediaId: Long?, val replyTo: MutableMap<String, Any?>?, val clientMsgId: String?, val createdAt: Instant,
) { var status = 0 }

internal class FeedbackRec(val id: Long, val userId: Long, val content: String, val imageIds: List<Long>, val createdAt: Instant) {
    var status = 0
    var adminReply: String? = null
    var handledAt: Instant? = null
}

internal class ReportRec(
    val id: Long, val reporterId: Long, val targetType: String, val targetId: Long, val reason: String,
    val detail: String?, val snapshot: String?, val imageIds: List<Long>, val createdAt: Instant,
)
