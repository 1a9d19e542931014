/**
 * Stands in for the app's backend server, which cannot be had here: a small working replacement
 * with in-memory state, served by okhttp's MockWebServer on a loopback port. The rules live in
 * [StubBackend] (its header lists the moderation triggers); this file is the HTTP and WebSocket
 * face, the update-check files and the helpers tests use.
 *
 * Routes, all right under [baseUrl]:
 * - `api/v1/...` the app's API (data/ApiService.kt); `ws/chat` the realtime WebSocket;
 *   `media/<file>` uploaded images; `api/v1/auth/captcha/<id>/bg.png|piece.png` captcha images.
 * - Update check: `updates/update.json` (also `updates//update.json`), `releases/latest` (the
 *   release API's shape) and `downloads/<name>.apk`, all naming [latestVersion].
 *
 * In-process helpers for tests (the only ones): [registerUser], [login], [http] (call the API as
 * any member), [captchaAnswer], [moderateCard], [moderateMedia], [replyFeedback], [advanceClock],
 * [latestVersion]; the seeded members are [SEED_MEMBERS].
 */
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StubServer {
    private val backend = StubBackend()
    private val server = MockWebServer()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val sockets = HashMap<Long, MutableList<Socket>>()
    private val routes = ArrayList<Route>()

    /** e.g. "http://127.0.0.1:8787/"; set by [start]. */
    lateinit var baseUrl: String
        private set

    /** The version the update files offer; set it to "1.0.29" or lower to offer nothing newer. */
    @Volatile var latestVersion = "1.0.30"

    fun start(port: Int = 0, seed: Boolean = true) {
        backend.push = { uid, frame -> val text = gson.toJson(frame); sockets[uid]?.forEach { it.ws.send(text) } }
        backend.dropSessions = { list -> sockets.values.flatten().filter { it.session in list }.forEach { it.ws.close(4001, "session revoked") } }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        val loopback = InetAddress.getLoopbackAddress()
        server.start(loopback, port)
        val host = loopback.hostAddress.let { if (':' in it) "[$it]" else it }
        baseUrl = "http://$host:${server.port}/"
        if (seed) seed()
    }

    fun shutdown() = server.shutdown()

    // ---------------------------------------------------------------- helpers for tests

    /** Registers a member through captcha, e-mail code and register; returns (userId, token). */
    fun registerUser(username: String, password: String, nickname: String): Pair<Long, String> = locked {
        auth(backend.registerThroughFlow(username, password, nickname))
    }

    /** Logs a member in (a new session); returns (userId, token). */
    fun login(username: String, password: String): Pair<Long, String> = locked {
        auth(backend.login(backend.body("username" to username, "password" to password, "platform" to "android", "deviceId" to "stub-test")))
    }

    /** Calls this server over HTTP as the member holding [token] (null = guest); returns (status, body). */
    fun http(token: String?, method: String, path: String, json: Any? = null): Pair<Int, String> {
        val body = json?.let { (if (it is String) it else gson.toJson(it)).toRequestBody("application/json".toMediaType()) }
            ?: if (method == "POST" || method == "PUT" || method == "PATCH") "{}".toRequestBody("application/json".toMediaType()) else null
        val req = Request.Builder().url(baseUrl + path.trimStart('/')).method(method, body)
            .apply { if (token != null) header("Authorization", "Bearer $token") }.build()
        return client.newCall(req).execute().use { it.code to it.body!!.string() }
    }

    /** The secret x of a captcha challenge (the latest one when [challengeId] is null). */
    fun captchaAnswer(challengeId: String? = null): Int? = locked {
        (if (challengeId == null) backend.challenges.values.lastOrNull() else backend.challenges[challengeId])?.x
    }

    /** Decides a card held for review (status 0/4) → 1 or 5 and pushes a `card` frame to its owner. */
    fun moderateCard(cardId: Long, approve: Boolean) = locked { backend.moderateCard(cardId, approve) }

    /** Decides an uploaded image (status → 1 or 2); an approved avatar becomes the user's avatar. */
    fun moderateMedia(mediaId: Long, approve: Boolean) = locked { backend.moderateMedia(mediaId, approve) }

    /** Answers a feedback entry as the operators would (status 1, adminReply, handledAt). */
    fun replyFeedback(feedbackId: Long, reply: String) = locked { backend.replyFeedback(feedbackId, reply) }

    /** Moves the server's clock forward (rate limits, code and session expiry). */
    fun advanceClock(seconds: Long) = locked { backend.clockOffsetSeconds += seconds }

    private fun <T> locked(f: () -> T): T = synchronized(backend.lock, f)

    @Suppress("UNCHECKED_CAST")
    private fun auth(r: Map<String, Any?>) = ((r["user"] as Map<String, Any?>)["id"] as Long) to (r["token"] as String)

    private fun seed() = locked {
        val ids = SEED_MEMBERS.map { (u, p, n) -> backend.registerThroughFlow(u, p, n).let { auth(it).first } }
        val (lin, zhou) = ids.map { backend.users.getValue(it) }
        fun card(u: UserRec, vararg f: Pair<String, Any?>) = backend.createCard(u, backend.body(*f))["id"] as Long
        val study = card(lin, "scene" to "study", "title" to "图书馆自习搭子", "description" to "期末周想找人一起在图书馆三楼自习，互相监督少玩手机。",
            "whenType" to "week", "placeName" to "图书馆三楼", "headcount" to 2, "tags" to listOf("安静", "认真"))
        card(zhou, "scene" to "sport", "title" to "晚上操场夜跑", "description" to "每晚 8 点东区操场慢跑 5 公里，新手也欢迎。",
            "whenType" to "today", "whenText" to "20:00", "placeName" to "东区操场", "headcount" to 3, "tags" to listOf("新手友好"))
        card(zhou, "scene" to "errand", "title" to "帮取快递", "description" to "菜鸟驿站一个小件，送到 5 栋楼下。",
            "whenType" to "today", "placeName" to "菜鸟驿站", "headcount" to 1, "reward" to 5, "payNote" to "送到楼下即可")
        card(lin, "scene" to "meal", "title" to "周末火锅拼单", "description" to "周六晚上想吃火锅，凑 4 个人更划算。",
            "whenType" to "week", "placeName" to "南门火锅店", "headcount" to 3, "tags" to listOf("拼单", "闲聊"), "identity" to "anonymous")
        backend.createComment(zhou, study, null, backend.body("content" to "我也在准备期末，明早一起？"))
    }

    // ---------------------------------------------------------------- HTTP

    private enum class Auth { NONE, OPTIONAL, REQUIRED }

    private class Route(val method: String, val regex: Regex, val auth: Auth, val handler: (Call) -> Any?)

    private inner class Call(val req: RecordedRequest, val groups: List<String>, val user: UserRec?, val session: SessionRec?) {
        val bytes: ByteArray = req.body.readByteArray()
        val me get() = user!!
        fun id(i: Int = 0): Long = groups[i].toLongOrNull() ?: notFound()
        fun q(name: String): String? = req.requestUrl?.queryParameter(name)
        fun qInt(name: String): Int? = q(name)?.let { it.toIntOrNull() ?: bad("参数 $name 格式不正确") }
        fun qLong(name: String): Long? = q(name)?.let { it.toLongOrNull() ?: bad("参数 $name 格式不正确") }
        val body: Body by lazy {
            if (bytes.isEmpty()) Body(JsonObject()) else Body(
                runCatching { JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject }.getOrElse { bad("请求格式不正确") }
            )
        }

        /** The multipart part named "file": its bytes and content type. */
        fun file(): Pair<ByteArray, String?> {
            val boundary = req.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: bad("请以 multipart 方式上传文件")
            MultipartReader(Buffer().write(bytes), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    if (part.headers["Content-Disposition"]?.contains("name=\"file\"") == true) {
                        return part.body.readByteArray() to part.headers["Content-Type"]
                    }
                }
            }
            bad("缺少上传的文件")
        }
    }

    private fun route(method: String, pattern: String, auth: Auth = Auth.REQUIRED, handler: (Call) -> Any?) {
        routes += Route(method, Regex(pattern.replace("{id}", "([^/]+)")), auth, handler)
    }

    private fun handle(req: RecordedRequest): MockResponse {
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit // keep MockWebServer's log from growing
        val path = (req.requestUrl?.encodedPath ?: "/").replace(Regex("/{2,}"), "/").trimStart('/')
        var renewed: String? = null
        return try {
            if (path == "ws/chat") return upgrade(req)
            val matching = routes.filter { it.regex.matches(path) }
            val r = matching.firstOrNull { it.method == req.method } ?: if (matching.isEmpty()) {
                throw ApiError(404, "NOT_FOUND", "接口不存在")
            } else throw ApiError(405, "METHOD_NOT_ALLOWED", "请求方法不支持")
            val groups = r.regex.matchEntire(path)!!.groupValues.drop(1)
            synchronized(backend.lock) {
                val session = if (r.auth == Auth.NONE) null else authenticate(req, r.auth == Auth.REQUIRED)
                renewed = session?.let { backend.renewal(it, bearer(req)!!) }
                val user = session?.let { backend.users.getValue(it.userId) }
                when (val out = r.handler(Call(req, groups, user, session))) {
                    is MockResponse -> out
                    Unit, null -> json(200, emptyMap<String, Any>())
                    else -> json(200, out)
                }
            }
        } catch (e: ApiError) {
            json(e.status, mapOf("code" to e.code, "message" to e.message))
        } catch (e: Exception) {
            json(500, mapOf("code" to "INTERNAL", "message" to "服务器开小差了，请稍后重试"))
        }.apply { renewed?.let { setHeader("X-Renewed-Token", it) } }
    }

    private fun bearer(req: RecordedRequest) = req.getHeader("Authorization")?.removePrefix("Bearer")?.trim()

    private fun authenticate(req: RecordedRequest, required: Boolean): SessionRec? {
        val token = bearer(req)
        if (token == null) {
            if (required) throw ApiError(401, "UNAUTHORIZED", "请先登录")
            return null
        }
        val s = backend.sessionFor(token) ?: throw ApiError(401, "UNAUTHORIZED", "登录已失效，请重新登录")
        s.lastActiveAt = backend.now()
        return s
    }

    private fun json(status: Int, body: Any): MockResponse = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    private fun bytes(data: ByteArray, type: String) = MockResponse().setHeader("Content-Type", type)
        .setHeader("Cache-Control", "public, max-age=31536000, immutable").setBody(Buffer().write(data))

    init {
        // ---- auth (guests)
        route("POST", "api/v1/auth/captcha/challenge", Auth.OPTIONAL) { backend.challenge(it.body.str("purpose")) }
        route("POST", "api/v1/auth/captcha/verify", Auth.OPTIONAL) { backend.verify(it.body.str("challengeId"), it.body.int("x")) }
        route("GET", "api/v1/auth/captcha/{id}/(bg|piece)\\.png", Auth.NONE) { c ->
            val ch = backend.challenges[c.groups[0]] ?: notFound("验证图片已过期")
            bytes(if (c.groups[1] == "bg") ch.bg else ch.piece, "image/png")
        }
        route("POST", "api/v1/auth/email-code", Auth.OPTIONAL) { backend.emailCode(it.body.str("email"), it.body.str("purpose"), it.body.str("ticket")) }
        route("POST", "api/v1/auth/register", Auth.OPTIONAL) { backend.register(it.body) }
        route("POST", "api/v1/auth/login", Auth.OPTIONAL) { backend.login(it.body) }
        route("POST", "api/v1/auth/password/reset", Auth.OPTIONAL) { backend.resetPassword(it.body) }
        route("POST", "api/v1/auth/logout") { backend.logout(it.session!!) }

        // ---- me
        route("GET", "api/v1/me") { backend.userJson(it.me) }
        route("GET", "api/v1/me/profile") { backend.profileJson(it.me) }
        route("PATCH", "api/v1/me/profile") { backend.updateProfile(it.me, it.body) }
        route("POST", "api/v1/me/avatar") { c -> c.file().let { (b, t) -> backend.uploadAvatar(c.me, b, t) } }
        route("PUT", "api/v1/me/scenes") { backend.updateScenes(it.me, it.body) }
        route("GET", "api/v1/me/cards") { backend.myCards(it.me, it.q("group")) }
        route("GET", "api/v1/me/received-interests") { backend.receivedInterests(it.me) }
        route("GET", "api/v1/me/interests") { backend.myInterests(it.me) }
        route("GET", "api/v1/me/cards/{id}/interests") { backend.cardInterests(it.me, it.id()) }
        route("GET", "api/v1/me/received-comments") { backend.receivedComments(it.me) }
        route("GET", "api/v1/me/feedback") { backend.myFeedback(it.me) }
        route("GET", "api/v1/me/sessions") { backend.sessionsOf(it.session!!) }
        route("DELETE", "api/v1/me/sessions/{id}") { backend.revokeSession(it.session!!, it.groups[0]) }
        route("POST", "api/v1/me/sessions/revoke-all") { backend.revokeAll(it.session!!) }
        route("POST", "api/v1/me/delete") { backend.deleteAccount(it.me, it.body.str("password")) }

        // ---- cards, interests, comments
        route("GET", "api/v1/cards", Auth.OPTIONAL) {
            backend.hall(it.user?.id, it.q("scene"), it.q("when"), it.q("place"), it.q("keyword"), it.qInt("page"), it.qInt("size"))
        }
        route("POST", "api/v1/cards") { backend.createCard(it.me, it.body) }
        route("GET", "api/v1/cards/{id}", Auth.OPTIONAL) { backend.card(it.user?.id, it.id()) }
        route("PATCH", "api/v1/cards/{id}") { backend.updateCard(it.me, it.id(), it.body) }
        route("DELETE", "api/v1/cards/{id}") { backend.changeCard(it.me, it.id(), "delete"); Unit }
        route("POST", "api/v1/cards/{id}/(pause|resume|close)") { backend.changeCard(it.me, it.id(), it.groups[1]) }
        route("PATCH", "api/v1/cards/{id}/comment-mode") { backend.setCommentMode(it.me, it.id(), it.body.str("mode")) }
        route("POST", "api/v1/cards/{id}/interests") { backend.sendInterest(it.me, it.id(), it.body.str("note")) }
        route("POST", "api/v1/interests/{id}/accept") { backend.accept(it.me, it.id()) }
        route("POST", "api/v1/interests/{id}/ignore") { backend.ignore(it.me, it.id()) }
        route("POST", "api/v1/interests/{id}/withdraw") { backend.withdraw(it.me, it.id()) }
        route("GET", "api/v1/cards/{id}/comments", Auth.OPTIONAL) { backend.commentTree(it.user?.id, it.id()) }
        route("POST", "api/v1/cards/{id}/comments") { backend.createComment(it.me, it.id(), null, it.body) }
        route("POST", "api/v1/comments/{id}/reply") { backend.createComment(it.me, null, it.id(), it.body) }
        route("DELETE", "api/v1/comments/{id}") { backend.deleteComment(it.me, it.id()) }

        // ---- conversations and messages
        route("GET", "api/v1/conversations") { backend.conversations(it.me) }
        route("GET", "api/v1/conversations/{id}") { backend.conversation(it.me, it.id()) }
        route("GET", "api/v1/conversations/{id}/messages") {
            backend.messages(it.me, it.id(), it.qLong("beforeId"), it.qLong("afterId"), it.qInt("limit"))
        }
        route("POST", "api/v1/conversations/{id}/messages") { c ->
            val b = c.body
            backend.sendMessage(c.me, c.id(), b.str("content"), b.str("clientMsgId"), b.longs("imageIds"), b.long("replyToId"))
        }
        route("POST", "api/v1/conversations/{id}/messages/image") { c ->
            val mediaId = c.body.long("mediaId") ?: bad("缺少图片")
            backend.sendMessage(c.me, c.id(), null, c.body.str("clientMsgId"), listOf(mediaId), null)
        }
        route("POST", "api/v1/messages/{id}/recall") { backend.recall(it.me, it.id()) }
        route("POST", "api/v1/conversations/{id}/read") { backend.markRead(it.me, it.id()) }
        route("POST", "api/v1/conversations/{id}/block") { backend.block(it.me, it.id()) }

        // ---- media, feedback, reports, users, config
        route("POST", "api/v1/media") { c -> c.file().let { (b, t) -> backend.uploadMedia(c.me, c.q("purpose"), b, t) } }
        route("DELETE", "api/v1/media/{id}") { backend.deleteMedia(it.me, it.id()) }
        route("GET", "media/{id}", Auth.NONE) { c ->
            val m = backend.mediaByFile[c.groups[0]] ?: notFound("图片不存在或已删除")
            bytes(m.bytes, m.contentType)
        }
        route("POST", "api/v1/feedback") { backend.submitFeedback(it.me, it.body) }
        route("POST", "api/v1/reports") { backend.report(it.me, it.body) }
        route("GET", "api/v1/users/{id}/profile", Auth.OPTIONAL) { backend.userProfile(it.user?.id, it.id()) }
        route("GET", "api/v1/config/public", Auth.OPTIONAL) { backend.config }

        // ---- update check
        route("GET", "updates/update.json", Auth.NONE) {
            mapOf("version" to latestVersion, "title" to latestVersion, "notes" to RELEASE_NOTES, "downloadUrl" to apkUrl(), "force" to false)
        }
        route("GET", "releases/latest", Auth.NONE) {
            // Only tag_name, name, body, prerelease and a single asset with name and
            // browser_download_url come back here, while the public release API's answer also
            // carries fields such as draft, published_at and html_url, and each asset there also
            // has its size and content_type.
            mapOf(
                "tag_name" to "v$latestVersion", "name" to "v$latestVersion", "body" to RELEASE_NOTES, "prerelease" to false,
                "assets" to listOf(mapOf("name" to "app-$latestVersion.apk", "browser_download_url" to apkUrl())),
            )
        }
        route("GET", "downloads/{id}", Auth.NONE) { c ->
            if (!c.groups[0].endsWith(".apk")) notFound()
            bytes(apk(c.groups[0]), "application/vnd.android.package-archive")
        }
    }

    private fun apkUrl() = "${baseUrl}downloads/app-$latestVersion.apk"

    /** A tiny zip standing in for the APK file. */
    private fun apk(name: String): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("README.txt"))
            // The download is a zip holding one README.txt rather than an installable package; a
            // real APK also carries AndroidManifest.xml and compiled code, so an Android installer
            // would fail to parse this file.
            zip.write("$name: stand-in package served by the stub backend.\n".toByteArray())
            zip.closeEntry()
        }
    }.toByteArray()

    // ---------------------------------------------------------------- WebSocket ws/chat

    private inner class Socket(val session: SessionRec) : WebSocketListener() {
        lateinit var ws: WebSocket
        val userId = session.userId

        override fun onOpen(webSocket: WebSocket, response: Response) = locked {
            ws = webSocket
            webSocket.send(gson.toJson(mapOf("type" to "connected", "userId" to userId)))
            sockets.getOrPut(userId) { mutableListOf() } += this
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val o = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
            if (o.get("type")?.asString != "read") return
            val convId = runCatching { o.get("convId").asLong }.getOrNull() ?: return
            locked {
                backend.sessionFor(session.token)?.let { s -> runCatching { backend.markRead(backend.users.getValue(s.userId), convId) } }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()
        private fun gone() = locked { sockets[userId]?.remove(this); Unit }
    }

    private fun upgrade(req: RecordedRequest): MockResponse = locked {
        val s = authenticate(req, required = true)!!
        MockResponse().withWebSocketUpgrade(Socket(s))
    }

    companion object {
        /** Seeded members: (username, password, nickname). */
        val SEED_MEMBERS = listOf(Triple("lin_xiaoyu", "Study2025", "林小雨"), Triple("zhou_run", "Run2025go", "周跑跑"))

        private const val RELEASE_NOTES = "· 修复了一些已知问题\n· 提升了消息推送的稳定性"
        private val client = OkHttpClient()
        @Volatile private var instance: StubServer? = null

        /** One seeded server per JVM (per class loader), on the port of `pelvotra.stub.port` or any free one. */
        @JvmStatic
        fun shared(): StubServer = instance ?: synchronized(this) {
            instance ?: StubServer().also {
                it.start(System.getProperty("pelvotra.stub.port")?.toIntOrNull() ?: 0)
                instance = it
            }
        }
    }
}
