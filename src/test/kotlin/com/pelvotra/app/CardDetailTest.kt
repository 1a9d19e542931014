/*
 * Tests the card detail screen through AppDriver against the stub server. It covers viewing as a
 * guest, joining, the owner's live interest list, comments and nested replies with images, the
 * owner's manage menu, and the image viewer and reporting, plus one direct test of
 * CardDetailViewModel over a fakeApi. Each UI test registers members, builds cards and comments
 * over HTTP, signs one member in through the login screen and opens the card from the hall's
 * search. Lazy rows are only composed when scrolled to, so texts are reached with seek. Buttons in
 * a row are found by walking the semantics tree in drawing order, starting from a name.
 */
package com.pelvotra.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pelvotra.app.data.AcceptResponse
import com.pelvotra.app.data.Card
import com.pelvotra.app.data.Comment
import com.pelvotra.app.data.Interest
import com.pelvotra.app.ui.card.CardDetailViewModel
import kotlinx.coroutines.CompletableDeferred
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CardDetailTest {
    private val app = AppDriver()
    private val server get() = app.server

    /**
     * Before each test, the stub's latest version is 1.0.29, the current version AppRootTest
     * shows; afterwards it is set back to 1.0.30, the value AppRootTest asserts.
     */
    @Before fun quiet() { server.latestVersion = "1.0.29" }
    @After fun reset() { server.latestVersion = "1.0.30" }

    private class M(val user: String, val id: Long, val token: String, val nick: String)

    /**
     * u is "t" plus nanoTime modulo 10^9, and the nickname gets u's last four characters; for
     * example, "t123456789" gives nick + "6789". Each member's nickname therefore carries a suffix
     * from its own username, which is what rowAction and seek look for.
     */
    private fun member(nick: String): M {
        val u = "t" + System.nanoTime() % 1_000_000_000
        val n = nick + u.takeLast(4)
        val (id, token) = server.registerUser(u, PASS, n)
        return M(u, id, token, n)
    }

    /**
     * Asserts any 2xx status. A blank body becomes JSON null and, like an array, comes back as
     * null, so only an object answer is returned.
     */
    private fun call(m: M, method: String, path: String, body: Any? = null): JsonObject? {
        val (code, text) = server.http(m.token, method, path, body)
        assertTrue("$method $path -> $code $text", code in 200..299)
        return JsonParser.parseString(text.ifBlank { "null" }).takeIf { it.isJsonObject }?.asJsonObject
    }

    /**
     * Uploads a three-byte PNG form part with purpose=card and returns the media id that
     * postCard's imageIds expects.
     */
    private fun upload(m: M): Long {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "a.png", byteArrayOf(1, 2, 3).toRequestBody("image/png".toMediaType())).build()
        val req = Request.Builder().url(server.baseUrl + "api/v1/media?purpose=card").post(body)
            .header("Authorization", "Bearer ${m.token}").build()
        return OkHttpClient().newCall(req).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject["id"].asLong }
    }

    /**
     * The default headcount of 2 is what the guest test sees as "0/2 人".
     */
    private fun postCard(m: M, title: String, headcount: Int = 2, images: List<Long> = emptyList()): Long =
        call(m, "POST", "api/v1/cards", mapOf("scene" to "study", "title" to title, "description" to "一起复习", "whenType" to "week",
            "whenText" to "周六上午", "placeName" to "东门咖啡", "headcount" to headcount, "imageIds" to images))!!["id"].asLong

    private fun comment(m: M, cardId: Long, text: String): Long =
        call(m, "POST", "api/v1/cards/$cardId/comments", mapOf("content" to text))!!["id"].asLong

    /** Finds a card through the hall's search (a fresh keyword, so no cached list) and opens it. */
    private fun openFromHall(title: String) {
        // Titles end with the last six characters of a username, so this key belongs to one test
        // and matches that card's row.
        val key = title.takeLast(6)
        app.click("大厅", exact = true).click("搜索需求…").type(0, key)
        // Submits the search through the field's IME action, locating the field by the text just
        // typed into it.
        app.find(key, exact = true)!!.config[SemanticsActions.OnImeAction].action!!()
        // Waits for the loading text to go before checking the title again, now on the detail
        // screen.
        app.click(title, exact = true).waitFor("需求详情").waitGone("加载中…").waitFor(title)
    }

    private val realtime get() = (RuntimeEnvironment.getApplication() as PelvotraApplication).container.realtime

    /** Signs [m] in; ProcessLifecycleOwner, kept static across tests, doesn't reliably say "foreground" here, so it is given. */
    private fun login(m: M) {
        app.launch().login(m.user, PASS).waitFor("我的需求")
        // Marks the client as foreground, then waits up to 8 s for the socket, throwing if it
        // never connects.
        realtime.setForeground(true)
        val end = System.currentTimeMillis() + 8000
        while (!realtime.connected.value) {
            if (System.currentTimeMillis() > end) throw AssertionError("realtime not connected")
            app.idle(30)
        }
    }

    /** Scrolls the screen's list (first by [dy], turning at an end) until [text] is composed (lazy rows come in only when scrolled to). */
    private fun seek(text: String, dy: Float = 400f, timeoutMs: Long = 8000): AppDriver {
        val end = System.currentTimeMillis() + timeoutMs
        // step flips sign whenever a scroll changes no text, that is, at an end. With dy 400 it
        // scrolls down to the bottom, then back up 400 at a time; a negative dy starts upward.
        var step = dy
        while (!app.has(text)) {
            if (System.currentTimeMillis() > end) throw AssertionError("'$text' not shown; screen: ${app.texts()}")
            val before = app.texts()
            // Scrolls the last node with a ScrollBy action in the tree that holds the detail
            // title; if there is none, this pass only idles.
            tree("需求详情").lastOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
                ?.config?.get(SemanticsActions.ScrollBy)?.action?.invoke(0f, step)
            app.idle(60)
            if (app.texts() == before) step = -step
        }
        return app
    }

    private fun back() { app.activity.onBackPressedDispatcher.onBackPressed(); app.idle(200) }

    /**
     * Climbs from the anchor to its root and flattens that root in pre-order (drawing order), so
     * only the window holding the anchor is searched.
     */
    private fun tree(anchor: String): List<SemanticsNode> {
        var n = app.find(anchor, exact = true) ?: throw AssertionError("no $anchor")
        while (n.parent != null) n = n.parent!!
        fun all(x: SemanticsNode): List<SemanticsNode> = listOf(x) + x.children.flatMap { all(it) }
        return all(n)
    }

    /**
     * True only when neither this node nor any of its descendants has text or a content
     * description.
     */
    private fun SemanticsNode.unlabeled(): Boolean = config.getOrNull(SemanticsProperties.Text) == null &&
        config.getOrNull(SemanticsProperties.ContentDescription) == null && children.all { it.unlabeled() }

    /** Taps the first image (a clickable node with no text) drawn after [anchor]. */
    private fun tapImageAfter(anchor: String) {
        val nodes = tree(anchor)
        // The anchor's position in that order; the search for an image starts from there.
        val from = nodes.indexOfFirst { it.id == app.find(anchor, exact = true)!!.id }
        (nodes.drop(from).firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && it.unlabeled() }
            ?: throw AssertionError("no image after $anchor; screen: ${app.texts()}")).config[SemanticsActions.OnClick].action!!()
        app.idle(200)
    }

    /** Double-taps the open viewer to zoom in, then drags one finger leftwards, 4 px a move, over 3/4 of its width. */
    private fun zoomAndDragSlowly() {
        // The viewer is the latest dialog, and the events go straight to its decor view.
        val view = ShadowDialog.getLatestDialog().window!!.decorView
        val y = view.height / 2f
        var down = 0L
        fun send(action: Int, x: Float) {
            val now = SystemClock.uptimeMillis()
            // Every later event of the gesture reuses the time of its DOWN, kept in down.
            if (action == MotionEvent.ACTION_DOWN) down = now
            MotionEvent.obtain(down, now, action, x, y, 0).also { view.dispatchTouchEvent(it); it.recycle() }
            app.idle(16)
        }
        val x0 = view.width * 0.85f
        // Two quick taps at the same spot, 85% of the way across, make the double tap.
        repeat(2) { send(MotionEvent.ACTION_DOWN, x0); send(MotionEvent.ACTION_UP, x0) }
        app.idle(100)
        send(MotionEvent.ACTION_DOWN, x0)
        // Four pixels a move over three quarters of the width; a 480 px view gives 90 moves,
        // ending 360 px left of x0.
        val steps = (view.width * 0.75f / 4).toInt()
        for (i in 1..steps) send(MotionEvent.ACTION_MOVE, x0 - 4f * i)
        send(MotionEvent.ACTION_UP, x0 - 4f * steps)
        app.idle(500)
    }

    /** Answers the image picker the screen just opened with [count] image files. */
    private fun pickImages(count: Int) {
        val shadow = shadowOf(app.activity)
        // Takes the picker request so receiveResult can answer it under the same intent.
        val started = shadow.nextStartedActivityForResult ?: throw AssertionError("no picker started")
        // Each file holds two bytes, the second being its index, so no two picked files are the
        // same.
        val uris = (1..count).map { i -> Uri.fromFile(File.createTempFile("pick$i", ".png").apply { writeBytes(byteArrayOf(9, i.toByte())) }) }
        // The first URI seeds the clip and the rest are added as items, the form a multi-select
        // result takes.
        val clip = ClipData.newRawUri("", uris[0]).also { c -> uris.drop(1).forEach { c.addItem(ClipData.Item(it)) } }
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        app.idle(200)
    }

    /**
     * Counts exact matches only, unlike AppDriver.has.
     */
    private fun count(text: String) = app.texts().count { it == text }

    @Test
    fun guestSeesTheCardAndIsSentToLoginToJoinOrReply() {
        val owner = member("卡主")
        val title = "看卡" + owner.user.takeLast(6)
        // One image and one owner comment, so the guest sees the text fields, the headcount and a
        // comment count of 1.
        val card = postCard(owner, title, images = listOf(upload(owner)))
        comment(owner, card, "楼主自己顶一下")
        app.launch().waitFor("大厅")
        openFromHall(title)
        listOf("一起复习", "周六上午", "东门咖啡", "0/2 人", owner.nick, "评论 1", "楼主自己顶一下").forEach { seek(it) }
        // Joining as a guest, and below replying, must lead to the login screen, recognised by its
        // sign-up link.
        app.click("加入", exact = true).waitFor("还没有账号？注册")
        back()
        seek("回复").click("回复", exact = true).waitFor("还没有账号？注册")
    }

    @Test
    fun memberJoinsAndTheButtonWaits() {
        val owner = member("卡主")
        val joiner = member("搭子")
        val title = "结伴" + owner.user.takeLast(6)
        postCard(owner, title)
        login(joiner)
        openFromHall(title)
        app.click("加入", exact = true).waitFor("等待回应")
        // The join button is replaced, not kept beside the waiting label.
        assertEquals(0, count("加入"))
    }

    @Test
    fun ownerSeesInterestsLiveAcceptsOpensChatIgnoresAndAFullCardEnds() {
        val owner = member("卡主")
        val (a, b, c) = listOf(member("甲"), member("乙"), member("丙"))
        val title = "意向" + owner.user.takeLast(6)
        // A headcount of 1, so accepting one interest fills the card.
        val card = postCard(owner, title, headcount = 1)
        // a's interest exists before the owner opens the card; b's and c's arrive afterwards and
        // must show live.
        call(a, "POST", "api/v1/cards/$card/interests", mapOf("note" to "我来"))
        login(owner)
        openFromHall(title)
        // The interest count sits above a's row, so seek starts upward.
        seek(a.nick); seek("收到的意向 1", -150f)
        listOf(b, c).forEach { call(it, "POST", "api/v1/cards/$card/interests", emptyMap<String, Any>()) }
        seek(b.nick); seek(c.nick)
        rowAction(c.nick, "忽略")
        app.waitFor("已忽略")
        // Accepting leaves the detail screen for the chat, which shows a's nickname.
        rowAction(a.nick, "同意")
        app.waitGone("需求详情").waitFor(a.nick)
        back()
        // Back on the detail screen, the card must read as ended at 1/1, and seek then looks for
        // the mark on the interest still left.
        seek("已结束", -150f); seek("1/1 人", -150f)
        seek("已失效")
    }

    @Test
    fun memberCommentsAndRepliesWithImagesSeesOthersLiveAndDeletesOwn() {
        val owner = member("卡主")
        val me = member("评论者")
        val title = "评论" + owner.user.takeLast(6)
        val card = postCard(owner, title)
        login(me)
        openFromHall(title)
        seek("还没有评论")
        app.click("添加评论图片")
        pickImages(4)
        // Four images are picked, but three remove marks are expected.
        assertEquals(3, count("×"))
        app.type(0, "第一条带图").click("发送", exact = true)
        seek("第一条带图"); seek("评论 1", -150f)
        // Reads the id of the only comment so far from the raw comment list.
        val mine = JsonParser.parseString(server.http(me.token, "GET", "api/v1/cards/$card/comments", null).second).asJsonArray[0].asJsonObject["id"].asLong
        // The owner's reply names the comment as its parent, so it nests under it.
        call(owner, "POST", "api/v1/comments/$mine/reply", mapOf("content" to "卡主来了", "parentId" to mine))
        seek("卡主来了"); seek("评论 2", -150f); seek("卡主来了")
        rowAction("卡主来了", "回复")
        // The reply field names the owner being answered.
        app.waitFor("回复 @${owner.nick}").type(0, "楼中楼").click("发送", exact = true)
        seek("楼中楼")
        // texts() reads in drawing order, so this is the on-screen order: each reply after the
        // comment it answers.
        val order = app.texts().filter { it in listOf("第一条带图", "楼中楼", "卡主来了") }
        assertEquals(listOf("第一条带图", "卡主来了", "楼中楼"), order)
        rowAction("第一条带图", "删除")
        app.waitFor("删除这条评论？").click("删除", exact = true).waitGone("第一条带图")
        // Deleting the top comment keeps the replies below it, as the view-model test's promotion
        // shows.
        assertTrue(app.has("楼中楼"))
        // The signed-in commenter is offered no delete on the owner's reply.
        assertFalse(rowHas("卡主来了", "删除"))
    }

    @Test
    fun ownerManagesTheCardFromMyCards() {
        val owner = member("卡主")
        val other = member("路人")
        val (t1, t2) = listOf("管理甲", "管理乙").map { it + owner.user.takeLast(6) }
        val card1 = postCard(owner, t1)
        postCard(owner, t2)
        comment(other, card1, "路人评论")
        login(owner)
        app.click("我的需求").click(t1).waitFor("需求详情")
        manage("隐藏").waitFor("已隐藏")
        manage("恢复").waitGone("已隐藏")
        // The comment-setting changes take effect only after saving.
        manage("关闭").click("保存").waitFor("评论区已关闭")
        manage("公开").click("保存").waitGone("评论区已关闭")
        seek("路人评论")
        rowAction("路人评论", "删除")
        app.click("删除", exact = true).waitGone("路人评论")
        // Deleting the card returns to my cards, where its title must disappear.
        manage("删除").waitFor("删除这条需求？").click("删除", exact = true)
        app.waitFor("我的需求").waitGone(t1).click(t2).waitFor("需求详情")
        // Ending the second card and going back also takes it off the list shown.
        manage("结束").waitFor("已结束")
        back()
        app.waitFor("我的需求").waitGone(t2)
    }

    @Test
    fun viewerSwipesTheCardImagesAndReportIsFiled() {
        val owner = member("卡主")
        val me = member("举报人")
        val title = "举报" + owner.user.takeLast(6)
        postCard(owner, title, images = listOf(upload(owner), upload(owner)))
        login(me)
        openFromHall(title)
        // The first image drawn after the headcount line opens the viewer on page 1 of 2.
        tapImageAfter("0/2 人")
        app.waitFor("1 / 2")
        zoomAndDragSlowly()
        assertTrue("a zoomed image pans under a slow drag; the page stays", app.has("1 / 2") && !app.has("2 / 2"))
        // Pages the viewer through its PageRight action rather than a fling.
        tree("1 / 2").first { it.config.getOrNull(SemanticsActions.PageRight) != null }.config[SemanticsActions.PageRight].action!!()
        app.waitFor("2 / 2").click("关闭").waitGone("2 / 2")
        // The report item sits in the overflow menu, so menu() and its bounded looper stepping are
        // used.
        app.menu("举报")
        app.waitFor("请选择举报原因")
        // The description goes into the second text field on screen.
        app.click("广告推广 / 拉群").type(1, "一直发广告")
        app.click("＋")
        pickImages(1)
        app.click("提交举报").waitFor("举报已提交").waitGone("请选择举报原因")
    }

    @Test
    fun viewModelNestsRepliesPromotesRepliesOfARemovedCommentAndEndsAFullCard() {
        // Comment 1 holds reply 2; comment 3 stands alone.
        val tree = listOf(Comment(id = 1, cardId = 9, children = listOf(Comment(id = 2, cardId = 9, parentId = 1))), Comment(id = 3, cardId = 9))
        val interests = listOf(Interest(id = 11, cardId = 9), Interest(id = 12, cardId = 9), Interest(id = 13, cardId = 9, status = 2), Interest(id = 14, cardId = 9))
        val late = CompletableDeferred<Comment>()
        // Returned in turn by replyComment: 4 under 2, then 5 under a parent 99 that is not in the
        // list, then the deferred that holds the third post open.
        val replies = ArrayDeque(listOf(Comment(id = 4, cardId = 9, parentId = 2), Comment(id = 5, cardId = 9, parentId = 99), late))
        // acceptInterest answers 50 plus the interest id, so accepting 11 and 12 yields chats 61
        // and 62.
        val api = fakeApi { name, args ->
            when (name) {
                "card" -> Card(id = 9, headcount = 2, mine = true, commentCount = 3)
                "comments" -> tree
                "cardInterests" -> interests
                "replyComment" -> replies.removeFirst()
                "deleteComment" -> Unit
                "acceptInterest" -> AcceptResponse(50 + args[0] as Long)
                else -> throw UnsupportedOperationException(name)
            }
        }
        val realtime = (RuntimeEnvironment.getApplication() as PelvotraApplication).container.realtime
        val vm = CardDetailViewModel(api, realtime, 9)
        fun settle() = shadowOf(Looper.getMainLooper()).idle()
        // Lets the initial load of the card, comments and interests finish.
        settle()
        val chats = mutableListOf<Long?>()
        // A reply to reply 2, which must nest two levels deep under comment 1.
        vm.submitComment("孙辈", tree[0].children!![0], onPosted = {})
        vm.submitComment("父评论已不在", Comment(id = 99), onPosted = {})
        settle()
        // The realtime echo of a reply already posted adds nothing.
        realtime.receive("""{"type":"comment","data":{"id":4,"cardId":9,"parentId":2}}""")
        settle()
        var s = vm.state.value
        assertEquals(listOf(4L), s.comments[0].children!![0].children!!.map { it.id })
        // 5 lands at the top level because its parent, 99, is absent.
        assertEquals(listOf(1L, 3L, 5L), s.comments.map { it.id })
        vm.deleteComment(1)
        settle()
        s = vm.state.value
        // 2 takes 1's place and keeps 4 beneath it.
        assertEquals(listOf(2L, 3L, 5L), s.comments.map { it.id })
        assertEquals(listOf(4L), s.comments[0].children!!.map { it.id })
        // The count went from 3 to 4 and 5 with the two replies, the echo added nothing, and the
        // deletion brought it to 4.
        assertEquals(4, s.card!!.commentCount)
        vm.acceptInterest(11) { chats += it }
        settle()
        s = vm.state.value
        // One of the two places is taken: status 1 and one accepted.
        assertEquals(1 to 1, s.card!!.status to s.card!!.acceptedCount)
        // 11 is accepted, 13 keeps its status 2, and the others stay at 0.
        assertEquals(listOf(1, 0, 2, 0), s.interests.map { it.status })
        vm.acceptInterest(12) { chats += it }
        settle()
        s = vm.state.value
        // Accepting 12 fills headcount 2, giving status 3 with its ended label. Interest 14, still
        // pending, becomes 4, while 13 keeps 2.
        assertEquals(3 to "已结束", s.card!!.status to s.card!!.statusLabel)
        assertEquals(listOf(1, 1, 2, 4), s.interests.map { it.status })
        assertEquals(listOf<Long?>(61, 62), chats)
        // A reply whose realtime echo comes before the post returns is kept once.
        vm.submitComment("回声先到", s.comments[0], onPosted = {})
        settle()
        realtime.receive("""{"type":"comment","data":{"id":6,"cardId":9,"parentId":2}}""")
        settle()
        // late completes with the id the echo already added.
        late.complete(Comment(id = 6, cardId = 9, parentId = 2))
        settle()
        s = vm.state.value
        assertEquals(listOf(4L, 6L), s.comments[0].children!!.map { it.id })
        // The count of 4 plus this single reply.
        assertEquals(5, s.card!!.commentCount)
    }

    private fun manage(action: String): AppDriver {
        // Opens the manage item and waits for the manage dialog before clicking [action] in it.
        app.menu("管理这条需求")
        app.waitFor("不公开")
        return app.click(action, exact = true)
    }

    private fun rowHas(anchor: String, label: String): Boolean {
        val nodes = tree(anchor)
        val from = nodes.indexOfFirst { it.id == app.find(anchor, exact = true)!!.id }
        // The row ends at the next "回复" button after the anchor. If none follows, next is -1 and
        // take(0) searches nothing, so the answer is false.
        val next = nodes.drop(from + 1).indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "回复" } == true }
        return nodes.drop(from + 1).take(next + 1).any { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }
    }

    /** Clicks the button [label] in the row of [nick] (the first such button drawn after the name). */
    private fun rowAction(nick: String, label: String) {
        val nodes = tree(nick)
        val from = nodes.indexOfFirst { it.id == app.find(nick, exact = true)!!.id }
        // The first node after the name whose text is exactly [label], then climbed to its
        // clickable parent.
        val accept = nodes.drop(from).firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }
            ?: throw AssertionError("no $label after $nick; screen: ${app.texts()}")
        var p: SemanticsNode? = accept
        while (p != null && p.config.getOrNull(SemanticsActions.OnClick) == null) p = p.parent
        p!!.config[SemanticsActions.OnClick].action!!()
        app.idle(300)
    }

    companion object {
        /**
         * The password every member of these tests shares.
         */
        const val PASS = "Test2025ok"
    }
}
