/**
 * Part of the stand-in for the app's backend server, which cannot be had here: the business rules
 * behind every endpoint, on in-memory state. Every method runs under [lock] (the HTTP layer and
 * the in-process helpers of [StubServer] take it).
 *
 * Moderation, kept simple on purpose so the app's rejected and pending paths can be reached:
 * - any text (card fields, comments, messages, nickname, bio, interest note) containing "违禁"
 *   is refused with 422 CONTENT_REJECTED "内容未通过审核";
 * - a card whose title or description contains "待复核" is created with status 4 (待复核), and a
 *   comment containing it is held (status 1, shown to the card's owner only);
 * - an uploaded image whose bytes are exactly the ASCII text "REJECT" gets media status 2, and
 *   exactly "HOLD" gets status 0 (under review); images over imageMaxMb are refused with 413.
 * Held cards and media are decided later by [StubServer.moderateCard] / [StubServer.moderateMedia].
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.time.Instant
import kotlin.math.abs

internal class StubBackend {
    val lock = Any()
    var clockOffsetSeconds = 0L
    fun now(): Instant = Instant.now().plusSeconds(clockOffsetSeconds)

    /** Sends one realtime frame to every open socket of a user (set by the server). */
    var push: (userId: Long, frame: Map<String, Any?>) -> Unit = { _, _ -> }
    /** Closes the sockets opened in these sessions (set by the server). */
    var dropSessions: (Collection<SessionRec>) -> Unit = {}

    val config = linkedMapOf(
        "cardImageMax" to 3, "commentImageMax" to 3, "chatImageMax" to 9, "feedbackImageMax" to 9,
        "reportImageMin" to 1, "reportImageMax" to 9, "imageMaxMb" to 5,
    )
    private fun cfg(k: String) = config.getValue(k)

    private val ids = HashMap<String, Long>()
    private fun id(kind: String): Long = ((ids[kind] ?: 0L) + 1).also { ids[kind] = it }

    val users = LinkedHashMap<Long, UserRec>()
    private val sessions = LinkedHashMap<String, SessionRec>()
    private val tokenSessions = HashMap<String, SessionRec>()
    val challenges = LinkedHashMap<String, Challenge>()
    private val tickets = HashMap<String, Ticket>()
    private val codes = ArrayList<EmailCode>()
    val media = LinkedHashMap<Long, MediaRec>()
    val mediaByFile = HashMap<String, MediaRec>()
    val cards = LinkedHashMap<Long, CardRec>()
    private val interests = LinkedHashMap<Long, InterestRec>()
    private val comments = LinkedHashMap<Long, CommentRec>()
    private val convs = LinkedHashMap<Long, ConvRec>()
    private val msgs = LinkedHashMap<Long, MsgRec>()
    private val convMsgs = HashMap<Long, MutableList<MsgRec>>()
    val feedback = LinkedHashMap<Long, FeedbackRec>()
    private val reports = LinkedHashMap<Long, ReportRec>()

    // ---------------------------------------------------------------- accounts and sessions

    fun sessionFor(token: String): SessionRec? = tokenSessions[token]?.takeIf {
        !it.revoked && it.tokens.getValue(token).isAfter(now()) && users[it.userId]?.status == 0
    }

    private fun newSession(u: UserRec, platform: String?, deviceId: String?): Map<String, Any?> {
        val t = now()
        val s = SessionRec(randomHex(12), u.id, platform, deviceId, t, t)
        sessions[s.sid] = s
        newToken(s)
        return mapOf("token" to s.token, "expiresIn" to SESSION_TTL, "sessionId" to s.sid, "user" to userJson(u))
    }

    private fun newToken(s: SessionRec) = randomHex(24).let { s.tokens[it] = now().plusSeconds(SESSION_TTL); tokenSessions[it] = s }

    /**
     * Sliding renewal: once [token] has used more than half its life, the session's newest token,
     * minted now (life starting again) unless a fresh one was already handed out. Older tokens stay
     * valid until their own expiry. Null while [token] is fresh.
     */
    fun renewal(s: SessionRec, token: String): String? {
        fun fresh(t: String) = s.tokens.getValue(t).isAfter(now().plusSeconds(SESSION_TTL / 2))
        if (fresh(token)) return null
        if (!fresh(s.token)) newToken(s)
        return s.token
    }

    private fun revoke(list: List<SessionRec>) {
        list.forEach { it.revoked = true }
        dropSessions(list)
    }

    private fun normEmail(raw: String?): String {
        val e = raw?.trim()?.lowercase().orEmpty()
        if (!EMAIL.matches(e)) bad("邮箱格式不正确")
        return e
    }

    private fun userByEmail(email: String) = users.values.firstOrNull { it.email == email }

    private fun checkPassword(p: String) {
        if (p.length !in 8..32 || p.none { it.isLetter() } || p.none { it.isDigit() }) bad("密码需为 8-32 位，且同时包含字母和数字")
    }

    fun challenge(purpose: String?): Map<String, Any?> {
        val p = purpose ?: "register"
        if (p !in PURPOSES) bad("不支持的验证用途")
        challenges.values.removeIf { it.expiresAt.isBefore(now()) }
        val x = 80 + random.nextInt(320 - 48 - 16 - 80 + 1)
        val y = 16 + random.nextInt(160 - 48 - 32 + 1)
        val (bg, piece) = CaptchaImages.draw(x, y)
        val c = Challenge(randomHex(12), p, x, y, bg, piece, now().plusSeconds(180))
        challenges[c.id] = c
        return mapOf(
            "challengeId" to c.id, "type" to "slider", "background" to "api/v1/auth/captcha/${c.id}/bg.png",
            "piece" to "api/v1/auth/captcha/${c.id}/piece.png", "y" to y, "width" to 320,
        )
    }

    /** A solved challenge yields one ticket; three wrong tries spend it too. */
    fun verify(challengeId: String?, x: Int?): Map<String, Any?> {
        val c = challenges[challengeId.orEmpty()]
        if (c == null || c.spent || c.expiresAt.isBefore(now())) bad("验证已失效，请点击“换一张”", "CAPTCHA_EXPIRED")
        if (x == null || abs(x - c.x) > 6) {
            if (++c.fails >= 3) c.spent = true
            bad("验证失败，请重试", "CAPTCHA_FAILED")
        }
        c.spent = true
        val t = Ticket(randomHex(16), c.purpose, now().plusSeconds(300))
        tickets[t.value] = t
        return mapOf("ticket" to t.value, "expiresIn" to 300)
    }

    fun emailCode(rawEmail: String?, purpose: String?, ticket: String?): Map<String, Any?> {
        val email = normEmail(rawEmail)
        val p = purpose ?: "register"
        if (p !in PURPOSES) bad("不支持的验证码用途")
        val t = tickets[ticket.orEmpty()]
        if (t == null || t.used || t.purpose != p || t.expiresAt.isBefore(now())) bad("请先完成滑块验证", "CAPTCHA_REQUIRED")
        t.used = true
        codes.lastOrNull { it.email == email }?.let {
            val wait = 60 - (now().epochSecond - it.sentAt.epochSecond)
            if (wait > 0) throw ApiError(429, "RATE_LIMITED", "验证码发送太频繁，请 $wait 秒后再试")
        }
        val owner = userByEmail(email)
        if (p == "register" && owner != null) conflict("该邮箱已被注册")
        if (p == "reset_password" && owner?.status != 0) notFound("该邮箱未注册")
        val code = "%06d".format(random.nextInt(1_000_000))
        codes += EmailCode(email, p, code, now(), now().plusSeconds(300))
        return mapOf("sent" to true, "expiresIn" to 300, "devCode" to code)
    }

    private fun validCode(email: String, purpose: String, code: String?): EmailCode {
        val c = codes.lastOrNull { it.email == email && it.purpose == purpose }
        if (c == null || c.used || c.expiresAt.isBefore(now()) || c.code != code?.trim()) bad("验证码错误或已过期", "CODE_INVALID")
        return c
    }

    fun register(b: Body): Map<String, Any?> {
        val username = b.str("username")?.trim().orEmpty()
        val password = b.str("password").orEmpty()
        val email = normEmail(b.str("email"))
        if (!USERNAME.matches(username)) bad("用户名需为 4-20 位字母、数字或下划线")
        checkPassword(password)
        if (users.values.any { it.username.equals(username, true) }) conflict("用户名已被占用")
        if (userByEmail(email) != null) conflict("该邮箱已被注册")
        val code = validCode(email, "register", b.str("code"))
        val nickname = b.str("nickname")?.trim()?.takeIf { it.isNotEmpty() } ?: username
        checkText(nickname)
        code.used = true
        val u = UserRec(id("user"), username, email, nickname, now())
        u.setPassword(password)
        users[u.id] = u
        return newSession(u, b.str("platform"), b.str("deviceId"))
    }

    fun login(b: Body): Map<String, Any?> {
        val username = b.str("username")?.trim().orEmpty()
        val u = users.values.firstOrNull { it.username.equals(username, true) }
        if (u == null || !u.checkPassword(b.str("password").orEmpty())) bad("用户名或密码错误", "INVALID_CREDENTIALS")
        if (u.status != 0) forbidden("该账号已注销")
        return newSession(u, b.str("platform"), b.str("deviceId"))
    }

    fun resetPassword(b: Body) {
        val email = normEmail(b.str("email"))
        val password = b.str("password").orEmpty()
        checkPassword(password)
        val u = userByEmail(email)?.takeIf { it.status == 0 } ?: notFound("该邮箱未注册")
        validCode(email, "reset_password", b.str("code")).used = true
        u.setPassword(password)
        revoke(sessions.values.filter { it.userId == u.id && !it.revoked })
    }

    fun logout(s: SessionRec) = revoke(listOf(s))

    fun sessionsOf(s: SessionRec): List<Map<String, Any?>> =
        sessions.values.filter { it.userId == s.userId && !it.revoked && it.expiresAt.isAfter(now()) }
            .sortedByDescending { it.lastActiveAt }
            .map {
                mapOf(
                    "sid" to it.sid, "platform" to it.platform, "deviceId" to it.deviceId, "current" to (it === s),
                    "createdAt" to iso(it.createdAt), "lastActiveAt" to iso(it.lastActiveAt), "expiresAt" to iso(it.expiresAt),
                )
            }

    fun revokeSession(s: SessionRec, sid: String) =
        revoke(listOf(sessions.values.firstOrNull { it.sid == sid && it.userId == s.userId && !it.revoked } ?: notFound("设备不存在或已下线")))

    fun revokeAll(s: SessionRec) = revoke(sessions.values.filter { it.userId == s.userId && !it.revoked })

    fun deleteAccount(u: UserRec, password: String?) {
        if (password.isNullOrEmpty() || !u.checkPassword(password)) bad("密码错误，请重新输入", "WRONG_PASSWORD")
        u.status = 1
        cards.values.filter { it.authorId == u.id && it.status != 6 }.forEach { it.status = 6; it.updatedAt = now(); expirePending(it.id) }
        interests.values.filter { it.userId == u.id && it.status == 0 }.forEach { it.status = 3 }
        convs.values.filter { it.has(u.id) }.forEach { it.status = 1 }
        revoke(sessions.values.filter { it.userId == u.id && !it.revoked })
    }

    /** Registers through the same steps as the app: captcha, e-mail code, register. */
    fun registerThroughFlow(username: String, password: String, nickname: String): Map<String, Any?> {
        val email = "${username.lowercase()}@webmail.hzau.edu.cn"
        val c = challenges.getValue(challenge("register")["challengeId"] as String)
        val ticket = verify(c.id, c.x)["ticket"] as String
        val code = emailCode(email, "register", ticket)["devCode"] as String
        return register(body("username" to username, "password" to password, "email" to email, "code" to code, "nickname" to nickname, "platform" to "android", "deviceId" to "stub-$username"))
    }

    fun body(vararg pairs: Pair<String, Any?>): Body = Body(gson.toJsonTree(mapOf(*pairs)).asJsonObject)

    // ---------------------------------------------------------------- profile and media

    fun userJson(u: UserRec): Map<String, Any?> = mapOf(
        "id" to u.id, "username" to u.username, "nickname" to u.nickname, "bio" to u.bio, "avatarKey" to u.avatarKey,
        "avatarStatus" to u.avatarStatus, "status" to u.status, "createdAt" to iso(u.createdAt),
    )

    fun profileJson(u: UserRec) = mapOf("user" to userJson(u), "scenes" to u.scenes)

    fun updateProfile(u: UserRec, b: Body): Map<String, Any?> {
        val nickname = b.str("nickname")?.trim()
        val bio = b.str("bio")?.trim()
        if (nickname != null && nickname.length !in 2..12) bad("昵称需为 2-12 个字")
        if (bio != null && bio.length > 100) bad("简介不能超过 100 字")
        checkText(nickname, bio)
        bio?.let { u.bio = it }
        if (nickname != null && nickname != u.nickname) {
            u.nickname = nickname
            pushProfile(u)
        }
        return profileJson(u)
    }

    fun updateScenes(u: UserRec, b: Body): Map<String, Any?> {
        val list = b.strs("scenes").orEmpty().distinct()
        if (list.size > 3) bad("最多选择 3 个场景")
        if (list.any { it !in SCENES }) bad("场景不存在")
        u.scenes = list
        return profileJson(u)
    }

    private fun pushProfile(u: UserRec) {
        val frame = mapOf("type" to "profile", "data" to mapOf("userId" to u.id, "nickname" to u.nickname, "avatar" to u.avatarKey))
        convs.values.filter { it.has(u.id) }.map { it.peer(u.id) }.toSet().forEach { push(it, frame) }
    }

    fun storeMedia(owner: Long, purpose: String, bytes: ByteArray, contentType: String?): MediaRec {
        if (bytes.isEmpty()) bad("图片内容为空")
        val maxMb = cfg("imageMaxMb")
        if (bytes.size > maxMb * 1024 * 1024) throw ApiError(413, "FILE_TOO_LARGE", "图片不能超过 ${maxMb}MB")
        val type = contentType?.substringBefore(';')?.trim()?.lowercase()?.takeIf { it.startsWith("image/") } ?: "image/jpeg"
        val ext = when (type) { "image/png" -> "png"; "image/webp" -> "webp"; "image/gif" -> "gif"; else -> "jpg" }
        val status = when (String(bytes, Charsets.ISO_8859_1)) { "REJECT" -> 2; "HOLD" -> 0; else -> 1 }
        val m = MediaRec(id("media"), owner, purpose, "${randomHex(10)}.$ext", type, bytes, status)
        media[m.id] = m
        mediaByFile[m.file] = m
        return m
    }

    fun mediaJson(m: MediaRec) = mapOf("id" to m.id, "status" to m.status, "url" to m.url)

    fun uploadMedia(u: UserRec, purpose: String?, bytes: ByteArray, contentType: String?): Map<String, Any?> {
        if (purpose !in MEDIA_PURPOSES) bad("不支持的上传用途")
        return mediaJson(storeMedia(u.id, purpose!!, bytes, contentType))
    }

    fun uploadAvatar(u: UserRec, bytes: ByteArray, contentType: String?): Map<String, Any?> {
        val m = storeMedia(u.id, "avatar", bytes, contentType)
        applyAvatar(m)
        return mediaJson(m)
    }

    private fun applyAvatar(m: MediaRec) {
        val u = users.getValue(m.ownerId)
        u.avatarStatus = m.status
        if (m.status == 1) {
            u.avatarKey = m.url
            pushProfile(u)
        }
    }

    fun moderateMedia(id: Long, approve: Boolean) {
        val m = media[id] ?: notFound()
        m.status = if (approve) 1 else 2
        if (m.purpose == "avatar") applyAvatar(m)
    }

    fun deleteMedia(u: UserRec, id: Long) {
        val m = media[id]?.takeIf { !it.deleted } ?: notFound("图片不存在或已删除")
        if (m.ownerId != u.id) forbidden("只能删除自己上传的图片")
        m.deleted = true
        mediaByFile.remove(m.file)
    }

    private fun images(ids: List<Long>, shown: (MediaRec) -> Boolean = { it.status == 1 }) =
        ids.mapNotNull { media[it] }.filter { !it.deleted && shown(it) }

    private fun ownImages(u: Long, ids: List<Long>?, max: Int, min: Int = 0, usable: (MediaRec) -> Boolean = { it.ownerId == u }): List<Long> {
        val list = ids.orEmpty().distinct()
        if (list.size > max) bad("最多上传 $max 张图片")
        if (list.size < min) bad("请至少上传 $min 张图片")
        for (id in list) {
            val m = media[id]?.takeIf { !it.deleted } ?: bad("图片不存在或已删除")
            if (!usable(m)) forbidden("不能使用这张图片")
            if (m.status == 2) throw ApiError(422, "IMAGE_REJECTED", "有图片未通过审核，请更换后重试")
        }
        return list
    }

    // ---------------------------------------------------------------- cards

    private class CardInput(
        val scene: String, val title: String, val description: String, val whenType: String, val whenText: String?,
        val placeName: String, val headcount: Int, val tags: List<String>, val identity: String, val commentMode: String,
        val reward: Int?, val payNote: String?, val imageIds: List<Long>,
    )

    private fun cardInput(u: Long, b: Body): CardInput {
        val scene = b.str("scene").orEmpty()
        if (scene !in SCENES) bad("请选择场景")
        val title = b.str("title")?.trim().orEmpty()
        if (title.isEmpty() || title.length > 20) bad("标题需为 1-20 个字")
        val description = b.str("description")?.trim().orEmpty()
        if (description.length > 200) bad("描述不能超过 200 字")
        val whenType = b.str("whenType")?.trim().orEmpty()
        if (whenType !in WHEN_TYPES) bad("时间选项不正确")
        val whenText = b.str("whenText")?.trim()?.takeIf { it.isNotEmpty() }
        if ((whenText?.length ?: 0) > 30) bad("时间说明不能超过 30 字")
        val place = b.str("placeName")?.trim().orEmpty()
        if (place.length > 50) bad("地点不能超过 50 字")
        val headcount = b.int("headcount") ?: 1
        if (headcount !in 1..5) bad("人数需为 1-5 人")
        val tags = b.strs("tags").orEmpty().map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (tags.size > 3 || tags.any { it.length > 10 }) bad("最多 3 个标签")
        val identity = b.str("identity") ?: "nickname"
        if (identity !in IDENTITIES) bad("身份选项不正确")
        val mode = b.str("commentMode") ?: "public"
        if (mode !in COMMENT_MODES) bad("评论设置不正确")
        val paid = scene == "errand" || scene == "car"
        val reward = if (paid) b.int("reward") else null
        if (reward != null && reward !in 0..9999) bad("报酬需为 0-9999")
        val payNote = if (paid) b.str("payNote")?.trim()?.takeIf { it.isNotEmpty() } else null
        if ((payNote?.length ?: 0) > 30) bad("报酬说明不能超过 30 字")
        val imageIds = ownImages(u, b.longs("imageIds"), cfg("cardImageMax"))
        checkText(title, description, whenText, place, payNote, *tags.toTypedArray())
        return CardInput(scene, title, description, whenType, whenText, place, headcount, tags, identity, mode, reward, payNote, imageIds)
    }

    private fun CardRec.apply(i: CardInput) {
        scene = i.scene; title = i.title; description = i.description; whenType = i.whenType; whenText = i.whenText
        placeName = i.placeName; headcount = i.headcount; tags = i.tags; identity = i.identity; commentMode = i.commentMode
        reward = i.reward; payNote = i.payNote; imageIds = i.imageIds; updatedAt = now()
        if ("待复核" in title || "待复核" in description) status = 4
    }

    fun createCard(u: UserRec, b: Body): Map<String, Any?> {
        val input = cardInput(u.id, b)
        val c = CardRec(id("card"), u.id, now())
        c.apply(input)
        cards[c.id] = c
        return cardJson(c, u.id)
    }

    fun updateCard(u: UserRec, id: Long, b: Body): Map<String, Any?> {
        val c = ownCard(u.id, id)
        c.apply(cardInput(u.id, b))
        return cardJson(c, u.id)
    }

    private fun ownCard(u: Long, id: Long): CardRec {
        val c = cards[id]?.takeIf { it.status != 6 } ?: notFound()
        if (c.authorId != u) forbidden("只有发布者可以操作")
        return c
    }

    private fun visibleCard(viewer: Long?, id: Long): CardRec {
        val c = cards[id] ?: notFound()
        return if ((c.authorId == viewer && c.status != 6) || c.status in 1..3) c else notFound()
    }

    fun card(viewer: Long?, id: Long) = cardJson(visibleCard(viewer, id), viewer)

    fun cardJson(c: CardRec, viewer: Long?): Map<String, Any?> {
        val author = users.getValue(c.authorId)
        val mine = viewer == c.authorId
        val anon = c.identity == "anonymous" && !mine
        val my = viewer?.let { v -> interests.values.lastOrNull { it.cardId == c.id && it.userId == v } }
        return mapOf(
            "id" to c.id, "scene" to c.scene, "title" to c.title, "description" to c.description, "whenType" to c.whenType,
            "whenText" to c.whenText, "placeName" to c.placeName, "headcount" to c.headcount, "reward" to c.reward,
            "payNote" to c.payNote, "tags" to c.tags, "identity" to c.identity, "commentMode" to c.commentMode,
            "status" to c.status, "statusLabel" to cardStatusLabel(c.status),
            "authorId" to (if (anon) null else author.id), "authorName" to (if (anon) "匿名用户" else author.nickname),
            "authorAvatar" to (if (anon) null else author.avatarKey), "mine" to mine, "acceptedCount" to c.acceptedCount,
            "commentCount" to comments.values.count { it.cardId == c.id && !it.deleted && it.status == 0 },
            "interestExpressed" to (my != null && my.status in 0..1), "interestStatus" to my?.status,
            "interestConversationId" to my?.conversationId, "images" to images(c.imageIds).map { it.url },
            "createdAt" to iso(c.createdAt), "updatedAt" to iso(c.updatedAt),
        )
    }

    fun hall(viewer: Long?, scene: String?, whenType: String?, place: String?, keyword: String?, page: Int?, size: Int?): Map<String, Any?> {
        val p = (page ?: 1).coerceAtLeast(1)
        val s = (size ?: 20).coerceIn(1, 50)
        val kw = keyword?.trim().orEmpty()
        val all = cards.values.filter { c ->
            c.status == 1 && (scene.isNullOrBlank() || c.scene == scene) && (whenType.isNullOrBlank() || c.whenType == whenType) &&
                (place.isNullOrBlank() || c.placeName.contains(place.trim(), true)) &&
                (kw.isEmpty() || (listOf(c.title, c.description, c.placeName) + c.tags).any { it.contains(kw, true) })
        }.sortedByDescending { it.id }
        val items = all.drop((p - 1) * s).take(s).map { cardJson(it, viewer) }
        return mapOf("items" to items, "page" to p, "size" to s, "hasMore" to (all.size > p * s))
    }

    fun changeCard(u: UserRec, id: Long, action: String): Map<String, Any?> {
        val c = ownCard(u.id, id)
        when (action) {
            "pause" -> { if (c.status != 1) bad("只有进行中的需求可以隐藏"); c.status = 2 }
            "resume" -> { if (c.status != 2) bad("只有已隐藏的需求可以恢复"); c.status = 1 }
            "close" -> { if (c.status !in 1..2) bad("当前状态不能结束"); c.status = 3; expirePending(c.id) }
            "delete" -> { c.status = 6; expirePending(c.id) }
        }
        c.updatedAt = now()
        return cardJson(c, u.id)
    }

    fun setCommentMode(u: UserRec, id: Long, mode: String?) {
        if (mode !in COMMENT_MODES) bad("评论设置不正确")
        ownCard(u.id, id).apply { commentMode = mode!!; updatedAt = now() }
    }

    fun myCards(u: UserRec, group: String?): List<Map<String, Any?>> {
        val statuses = when (group) {
            "active" -> setOf(1); "review" -> setOf(0, 4, 5); "paused" -> setOf(2); "closed" -> setOf(3)
            else -> bad("未知的分组")
        }
        return cards.values.filter { it.authorId == u.id && it.status in statuses }.sortedByDescending { it.id }.map { cardJson(it, u.id) }
    }

    /** A moderation decision on a card under review (0/4): 1 or 5, announced to the owner. */
    fun moderateCard(id: Long, approve: Boolean) {
        val c = cards[id] ?: notFound()
        if (c.status !in setOf(0, 4)) bad("该需求不在审核中")
        c.status = if (approve) 1 else 5
        c.updatedAt = now()
        push(c.authorId, mapOf("type" to "card", "data" to mapOf("id" to c.id, "title" to c.title, "status" to c.status, "statusLabel" to cardStatusLabel(c.status))))
    }

    // ---------------------------------------------------------------- interests

    private fun expirePending(cardId: Long) =
        interests.values.filter { it.cardId == cardId && it.status == 0 }.forEach { it.status = 4 }

    fun interestJson(i: InterestRec): Map<String, Any?> {
        val c = cards.getValue(i.cardId)
        val a = users.getValue(i.userId)
        return mapOf(
            "id" to i.id, "cardId" to c.id, "cardTitle" to c.title, "cardStatus" to c.status, "userId" to a.id,
            "nickname" to a.nickname, "avatar" to a.avatarKey, "note" to i.note, "status" to i.status,
            "createdAt" to iso(i.createdAt), "conversationId" to i.conversationId,
        )
    }

    fun sendInterest(u: UserRec, cardId: Long, note: String?): Map<String, Any?> {
        val c = visibleCard(u.id, cardId)
        if (c.authorId == u.id) bad("不能加入自己发布的需求")
        if (c.status != 1) bad("该需求当前不接受加入")
        if (interests.values.any { it.cardId == c.id && it.userId == u.id && it.status in 0..1 }) conflict("你已经表达过意向了")
        val n = note?.trim()?.takeIf { it.isNotEmpty() }
        if ((n?.length ?: 0) > 100) bad("留言不能超过 100 字")
        checkText(n)
        val i = InterestRec(id("interest"), c.id, u.id, n, now())
        interests[i.id] = i
        push(c.authorId, mapOf("type" to "interest", "data" to interestJson(i)))
        return interestJson(i)
    }

    private fun ownerInterest(u: UserRec, id: Long): Pair<InterestRec, CardRec> {
        val i = interests[id] ?: notFound("意向不存在")
        val c = cards.getValue(i.cardId)
        if (c.authorId != u.id) forbidden("只有发布者可以处理意向")
        if (i.status != 0) bad("该意向已处理")
        return i to c
    }

    fun accept(u: UserRec, id: Long): Map<String, Any?> {
        val (i, c) = ownerInterest(u, id)
        if (c.status !in 1..2) bad("需求已结束，不能再同意")
        i.status = 1
        val conv = convs.values.firstOrNull { it.cardId == c.id && it.has(c.authorId) && it.has(i.userId) }
            ?: ConvRec(id("conversation"), c.id, c.authorId, i.userId, now()).also { convs[it.id] = it }
        i.conversationId = conv.id
        c.acceptedCount++
        c.updatedAt = now()
        if (c.acceptedCount >= c.headcount) { c.status = 3; expirePending(c.id) }
        return mapOf("conversationId" to conv.id)
    }

    fun ignore(u: UserRec, id: Long) { ownerInterest(u, id).first.status = 2 }

    fun withdraw(u: UserRec, id: Long) {
        val i = interests[id] ?: notFound("意向不存在")
        if (i.userId != u.id) forbidden("只能撤回自己的意向")
        if (i.status != 0) bad("只能撤回等待回应的意向")
        i.status = 3
    }

    fun receivedInterests(u: UserRec) = interests.values
        .filter { cards.getValue(it.cardId).let { c -> c.authorId == u.id && c.status != 6 } }.reversed().map(::interestJson)

    fun myInterests(u: UserRec) = interests.values.filter { it.userId == u.id }.reversed().map(::interestJson)

    fun cardInterests(u: UserRec, cardId: Long) =
        ownCard(u.id, cardId).let { c -> interests.values.filter { it.cardId == c.id }.reversed().map(::interestJson) }

    // ---------------------------------------------------------------- comments

    private fun commentJson(x: CommentRec, children: List<Map<String, Any?>>): Map<String, Any?> {
        val a = users.getValue(x.userId)
        return mapOf(
            "id" to x.id, "cardId" to x.cardId, "userId" to a.id, "nickname" to a.nickname, "avatar" to a.avatarKey,
            "parentId" to x.parentId, "replyToUserId" to x.replyToUserId,
            "replyToNickname" to x.replyToUserId?.let { users[it]?.nickname }, "content" to (if (x.deleted) "" else x.content),
            "visibility" to 1, "status" to x.status, "depth" to x.depth, "deleted" to x.deleted, "createdAt" to iso(x.createdAt),
            "images" to (if (x.deleted) emptyList() else images(x.imageIds).map { mapOf("id" to it.id, "url" to it.url) }),
            "children" to children,
        )
    }

    fun commentTree(viewer: Long?, cardId: Long): List<Map<String, Any?>> {
        val c = visibleCard(viewer, cardId)
        val byParent = comments.values.filter { it.cardId == c.id }.groupBy { it.parentId }
        val owner = viewer == c.authorId
        fun visible(x: CommentRec) = (x.status == 0 || owner) &&
            (c.commentMode != "hidden" || owner || viewer == x.userId || viewer == x.replyToUserId)
        fun build(parent: Long?): List<Map<String, Any?>> = byParent[parent].orEmpty().filter(::visible).mapNotNull { x ->
            val kids = build(x.id)
            if (x.deleted && kids.isEmpty()) null else commentJson(x, kids)
        }
        return build(null)
    }

    fun createComment(u: UserRec, cardId: Long?, parentId: Long?, b: Body): Map<String, Any?> {
        val parent = parentId?.let { comments[it]?.takeIf { p -> !p.deleted } ?: notFound("评论不存在或已删除") }
        val c = visibleCard(u.id, parent?.cardId ?: cardId!!)
        if (c.commentMode == "closed") forbidden("发布者已关闭评论")
        val content = b.str("content")?.trim().orEmpty()
        val imageIds = ownImages(u.id, b.longs("imageIds"), cfg("commentImageMax"))
        if (content.isEmpty() && imageIds.isEmpty()) bad("评论内容不能为空")
        if (content.length > 300) bad("评论不能超过 300 字")
        checkText(content)
        val held = "待复核" in content
        val x = CommentRec(id("comment"), c.id, u.id, parent?.id, parent?.userId, (parent?.depth ?: 0) + 1, content, imageIds, if (held) 1 else 0, now())
        comments[x.id] = x
        val frame = mapOf("type" to "comment", "data" to commentJson(x, emptyList()) + ("cardTitle" to c.title))
        val to = linkedSetOf(c.authorId)
        if (!held && parent != null) to += parent.userId
        (to - u.id).forEach { push(it, frame) }
        return commentJson(x, emptyList())
    }

    fun deleteComment(u: UserRec, id: Long) {
        val x = comments[id]?.takeIf { !it.deleted } ?: notFound("评论不存在或已删除")
        if (x.userId != u.id && cards.getValue(x.cardId).authorId != u.id) forbidden("只能删除自己的评论")
        x.deleted = true
    }

    fun receivedComments(u: UserRec) = comments.values.filter { x ->
        val c = cards.getValue(x.cardId)
        x.userId != u.id && !x.deleted && c.status != 6 &&
            ((c.authorId == u.id) || (x.replyToUserId == u.id && x.status == 0))
    }.reversed().map { x ->
        mapOf(
            "id" to x.id, "cardId" to x.cardId, "cardTitle" to cards.getValue(x.cardId).title, "userId" to x.userId,
            "nickname" to users.getValue(x.userId).nickname, "avatar" to users.getValue(x.userId).avatarKey, "content" to x.content,
            "parentId" to x.parentId, "replyToNickname" to x.replyToUserId?.let { users[it]?.nickname }, "createdAt" to iso(x.createdAt),
        )
    }

    // ---------------------------------------------------------------- conversations and messages

    private fun msgList(convId: Long) = convMsgs.getOrPut(convId) { mutableListOf() }

    private fun myConv(u: Long, id: Long): ConvRec = convs[id]?.takeIf { it.has(u) } ?: notFound("会话不存在")

    private fun convJson(v: ConvRec, me: Long): Map<String, Any?> {
        val other = users.getValue(v.peer(me))
        val mark = v.readMark[me] ?: 0L
        return mapOf(
            "id" to v.id, "cardId" to v.cardId, "cardTitle" to v.cardId?.let { cards[it]?.title }, "otherUserId" to other.id,
            "otherNickname" to (if (other.status == 0) other.nickname else "已注销用户"), "otherAvatar" to other.avatarKey,
            "lastMessage" to v.lastMsgId?.let { preview(msgs.getValue(it)) }, "lastMsgId" to v.lastMsgId, "lastMsgAt" to iso(v.lastMsgAt),
            "unread" to msgList(v.id).count { it.senderId != me && it.id > mark }, "status" to v.status,
        )
    }

    fun conversations(u: UserRec) = convs.values.filter { it.has(u.id) }
        .sortedWith(compareByDescending<ConvRec> { it.lastMsgAt ?: it.createdAt }.thenByDescending { it.id }).map { convJson(it, u.id) }

    fun conversation(u: UserRec, id: Long) = convJson(myConv(u.id, id), u.id)

    private fun preview(m: MsgRec): String = when {
        m.status == 1 -> "消息已撤回"
        m.type == 2 -> "[图片]"
        m.type == 3 -> m.content?.takeIf { it.isNotBlank() }?.let { "$it [图片]" } ?: "[图片]"
        else -> m.content?.takeIf { it.isNotBlank() } ?: "新消息"
    }

    private fun msgJson(m: MsgRec): Map<String, Any?> {
        val recalled = m.status == 1
        return mapOf(
            "id" to m.id, "convId" to m.convId, "senderId" to m.senderId, "type" to m.type,
            "content" to (if (recalled) null else m.content), "status" to m.status, "createdAt" to iso(m.createdAt),
            "images" to (if (recalled) emptyList() else images(m.imageIds) { it.status != 2 }.map { mapOf("id" to it.id, "url" to it.url) }),
            "mediaId" to (if (recalled) null else m.mediaId), "replyTo" to m.replyTo, "clientMsgId" to m.clientMsgId,
        )
    }

    fun messages(u: UserRec, convId: Long, beforeId: Long?, afterId: Long?, limit: Int?): Map<String, Any?> {
        val all = msgList(myConv(u.id, convId).id)
        val n = (limit ?: 20).coerceIn(1, 100)
        val (batch, more) = if (afterId != null) {
            val rest = all.filter { it.id > afterId }
            rest.take(n) to (rest.size > n)
        } else {
            val older = if (beforeId != null) all.filter { it.id < beforeId } else all
            older.takeLast(n) to (older.size > n)
        }
        return mapOf("items" to batch.map(::msgJson), "hasMore" to more, "nextBeforeId" to batch.firstOrNull()?.id)
    }

    fun sendMessage(u: UserRec, convId: Long, content: String?, clientMsgId: String?, imageIds: List<Long>?, replyToId: Long?): Map<String, Any?> {
        val v = myConv(u.id, convId)
        if (clientMsgId != null) msgList(v.id).firstOrNull { it.senderId == u.id && it.clientMsgId == clientMsgId }?.let { return msgJson(it) }
        if (v.status != 0) throw ApiError(403, "CONVERSATION_BLOCKED", "会话已被屏蔽，无法发送消息")
        val text = content?.takeIf { it.isNotBlank() }
        if ((text?.length ?: 0) > 1000) bad("消息不能超过 1000 字")
        // Forwarding may re-send images of the other member that the sender has seen in a chat.
        val seen = { m: MediaRec -> m.ownerId == u.id || msgs.values.any { m.id in it.imageIds && convs.getValue(it.convId).has(u.id) } }
        val images = ownImages(u.id, imageIds, cfg("chatImageMax"), usable = seen)
        if (text == null && images.isEmpty()) bad("消息内容不能为空")
        checkText(text)
        val reply = replyToId?.let { r ->
            val q = msgs[r]?.takeIf { it.convId == v.id } ?: bad("引用的消息不存在")
            mutableMapOf<String, Any?>(
                "id" to q.id, "senderId" to q.senderId, "senderName" to users.getValue(q.senderId).nickname,
                "type" to q.type, "preview" to preview(q), "status" to q.status,
            )
        }
        val type = when { images.isEmpty() -> 1; text == null -> 2; else -> 3 }
        val m = MsgRec(id("message"), v.id, u.id, type, text, images, if (type == 2) images.first() else null, reply, clientMsgId, now())
        msgs[m.id] = m
        msgList(v.id) += m
        v.lastMsgId = m.id
        v.lastMsgAt = m.createdAt
        v.readMark[u.id] = m.id
        push(v.peer(u.id), chatFrame("message", v, m, u))
        return msgJson(m)
    }

    private fun chatFrame(type: String, v: ConvRec, m: MsgRec, sender: UserRec) = mapOf(
        "type" to type, "convId" to v.id, "data" to msgJson(m), "senderName" to sender.nickname,
        "cardTitle" to v.cardId?.let { cards[it]?.title },
    )

    fun recall(u: UserRec, id: Long): Map<String, Any?> {
        val m = msgs[id]?.takeIf { convs.getValue(it.convId).has(u.id) } ?: notFound("消息不存在")
        if (m.senderId != u.id) forbidden("只能撤回自己发送的消息")
        if (m.status != 1) {
            m.status = 1
            msgs.values.forEach { x -> x.replyTo?.takeIf { it["id"] == m.id }?.let { it["status"] = 1; it["preview"] = "消息已撤回" } }
            val v = convs.getValue(m.convId)
            push(v.peer(u.id), chatFrame("recall", v, m, u))
        }
        return msgJson(m)
    }

    fun markRead(u: UserRec, convId: Long) {
        val v = myConv(u.id, convId)
        msgList(v.id).lastOrNull()?.let { v.readMark[u.id] = maxOf(v.readMark[u.id] ?: 0L, it.id) }
        val frame = mapOf("type" to "read", "convId" to v.id, "data" to mapOf("userId" to u.id))
        push(v.peer(u.id), frame)
        push(u.id, frame)
    }

    fun block(u: UserRec, convId: Long) { myConv(u.id, convId).status = 1 }

    // ---------------------------------------------------------------- users, feedback, reports

    fun userProfile(viewer: Long?, id: Long): Map<String, Any?> {
        val u = users[id]?.takeIf { it.status == 0 } ?: notFound("用户不存在或已注销")
        val works = cards.values.filter { it.authorId == u.id && it.status == 1 && it.identity != "anonymous" }
            .sortedByDescending { it.id }.map { cardJson(it, viewer) }
        val conv = viewer?.takeIf { it != u.id }?.let { me ->
            convs.values.filter { it.has(me) && it.has(u.id) }.maxByOrNull { it.lastMsgAt ?: it.createdAt }
        }
        return mapOf(
            "user" to userJson(u), "works" to works, "mine" to (viewer == u.id),
            "canChat" to (conv != null && conv.status == 0), "conversationId" to conv?.id,
        )
    }

    private fun feedbackJson(f: FeedbackRec) = mapOf(
        "id" to f.id, "userId" to f.userId, "nickname" to users.getValue(f.userId).nickname, "content" to f.content,
        "status" to f.status, "adminReply" to f.adminReply, "images" to images(f.imageIds) { true }.map { it.url },
        "createdAt" to iso(f.createdAt), "handledAt" to iso(f.handledAt),
    )

    fun submitFeedback(u: UserRec, b: Body): Map<String, Any?> {
        val content = b.str("content")?.trim().orEmpty()
        if (content.isEmpty()) bad("请填写反馈内容")
        if (content.length > 500) bad("反馈内容不能超过 500 字")
        val f = FeedbackRec(id("feedback"), u.id, content, ownImages(u.id, b.longs("imageIds"), cfg("feedbackImageMax")), now())
        feedback[f.id] = f
        return feedbackJson(f)
    }

    fun myFeedback(u: UserRec) = feedback.values.filter { it.userId == u.id }.reversed().map(::feedbackJson)

    fun replyFeedback(id: Long, reply: String) {
        val f = feedback[id] ?: notFound()
        f.adminReply = reply
        f.status = 1
        f.handledAt = now()
    }

    fun report(u: UserRec, b: Body): Map<String, Any?> {
        val type = b.str("targetType")?.trim().orEmpty()
        val target = b.long("targetId") ?: bad("缺少举报对象")
        val reason = b.str("reason")?.trim().orEmpty()
        val detail = b.str("detail")?.trim()?.takeIf { it.isNotEmpty() }
        if (type.isEmpty() || type.length > 20) bad("举报对象类型不正确")
        if (reason.isEmpty() || reason.length > 30) bad("请选择举报原因")
        if ((detail?.length ?: 0) > 500) bad("补充说明不能超过 500 字")
        val imageIds = ownImages(u.id, b.longs("imageIds"), cfg("reportImageMax"), cfg("reportImageMin"))
        val snapshot = when (type.lowercase()) {
            "card" -> cards[target]?.let { "${it.title}\n${it.description}" }
            "comment" -> comments[target]?.content
            "user" -> users[target]?.let { "${it.nickname}（${it.username}）" }
            "message" -> msgs[target]?.takeIf { convs.getValue(it.convId).has(u.id) }?.let { it.content ?: preview(it) }
            else -> null
        }
        val r = ReportRec(id("report"), u.id, type, target, reason, detail, snapshot, imageIds, now())
        reports[r.id] = r
        return mapOf(
            "id" to r.id, "reporterId" to r.reporterId, "targetType" to r.targetType, "targetId" to r.targetId,
            "reason" to r.reason, "detail" to r.detail, "snapshot" to r.snapshot, "status" to 0, "createdAt" to iso(r.createdAt),
        )
    }

    companion object {
        const val SESSION_TTL = 30L * 24 * 3600
        val gson: Gson = Gson()
        val PURPOSES = setOf("register", "reset_password")
        val MEDIA_PURPOSES = setOf("card", "comment", "chat", "feedback", "report")
        val WHEN_TYPES = setOf("", "now", "today", "week", "long")
        val IDENTITIES = setOf("nickname", "anonymous")
        val COMMENT_MODES = setOf("public", "hidden", "closed")
        val USERNAME = Regex("^[A-Za-z0-9_]{4,20}$")
        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

        fun checkText(vararg texts: String?) {
            if (texts.any { it?.contains("违禁") == true }) throw ApiError(422, "CONTENT_REJECTED", "内容未通过审核")
        }
    }
}

