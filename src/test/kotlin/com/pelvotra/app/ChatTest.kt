package com.pelvotra.app

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pelvotra.app.data.ChatMessageCache
import com.pelvotra.app.data.Message
import com.pelvotra.app.ui.chat.ChatDetailViewModel
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val app = AppDriver()
    private val server get() = app.server
    private val gson = Gson()
    private val offered = server.latestVersion

    @Before fun noUpdateOffer() { server.latestVersion = "1.0.29" }
    @After fun finish() {
        server.latestVersion = offered
        // Compose's main-thread dispatcher outlives the test; leaving nothing queued keeps the next launch from stalling.
        runCatching { app.controller.pause().stop().destroy() }
        app.idle(300)
    }

    private class Member(val name: String, val nick: String, val id: Long, val token: String)

    private fun member(nick: String): Member {
        val name = "t" + System.nanoTime() % 1_000_000_000
        val (id, token) = server.registerUser(name, "Pass2025ok", nick)
        return Member(name, nick, id, token)
    }

    private fun json(token: String, method: String, path: String, body: Any? = null): JsonObject {
        val (status, text) = server.http(token, method, path, body)
        assertTrue("$method $path -> $status $text", status in 200..299)
        return JsonParser.parseString(text).asJsonObject
    }

    /** [asker] shows interest in a card of [owner]'s, who accepts; returns the conversation id. */
    private fun converse(asker: Member, owner: Member, title: String): Long {
        val card = json(owner.token, "POST", "api/v1/cards", mapOf("scene" to "study", "title" to title,
            "description" to "一起去图书馆自习吧，互相监督。", "whenType" to "week", "placeName" to "图书馆", "headcount" to 3))
        val interest = json(asker.token, "POST", "api/v1/cards/${card["id"].asLong}/interests", mapOf("note" to "我来"))
        return json(owner.token, "POST", "api/v1/interests/${interest["id"].asLong}/accept")["conversationId"].asLong
    }

    private fun send(m: Member, conv: Long, text: String, replyTo: Long? = null) =
        json(m.token, "POST", "api/v1/conversations/$conv/messages", mapOf("content" to text, "replyToId" to replyTo))["id"].asLong

    private fun messages(m: Member, conv: Long): List<Message> =
        json(m.token, "GET", "api/v1/conversations/$conv/messages?limit=100")["items"].asJsonArray.map { gson.fromJson(it, Message::class.java) }

    private fun unread(m: Member, conv: Long): Int =
        JsonParser.parseString(server.http(m.token, "GET", "api/v1/conversations").second).asJsonArray
            .map { it.asJsonObject }.first { it["id"].asLong == conv }["unread"].asInt

    private val container get() = (RuntimeEnvironment.getApplication() as PelvotraApplication).container

    /** Signs [m] in; ProcessLifecycleOwner, kept static across tests, doesn't reliably say "foreground" here, so it is given. */
    private fun signIn(m: Member) {
        if (!app.has("登录")) app.launch()
        app.login(m.name, "Pass2025ok")
        container.realtime.setForeground(true)
        until(what = "realtime connected") { container.realtime.connected.value }
    }

    private fun until(timeoutMs: Long = 8000, what: String = "condition", check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("$what not met; screen: ${app.texts()}")
            app.idle(50)
        }
    }

    private fun SemanticsNode.up(has: (SemanticsNode) -> Boolean): SemanticsNode {
        var n: SemanticsNode? = this
        while (n != null && !has(n)) n = n.parent
        return n ?: throw AssertionError("no such action above ${config}")
    }

    private fun longClick(text: String) {
        app.waitFor(text)
        app.find(text, exact = true)!!.up { it.config.getOrNull(SemanticsActions.OnLongClick) != null }
            .config.getOrNull(SemanticsActions.OnLongClick)!!.action!!.invoke()
        app.idle()
    }

    private fun scrollToTop(text: String) {
        app.find(text)!!.up { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
            .config.getOrNull(SemanticsActions.ScrollToIndex)!!.action!!.invoke(0)
        app.idle(200)
    }

    /** Pulls the list down from the node showing [text], as a finger would. */
    private fun pullDown(text: String) {
        val b = app.find(text)!!.boundsInWindow
        val view = app.activity.window.decorView
        val t0 = SystemClock.uptimeMillis()
        fun ev(action: Int, dy: Float, t: Long) = MotionEvent.obtain(t0, t, action, b.center.x, b.center.y + dy, 0)
            .also { view.dispatchTouchEvent(it); it.recycle(); app.idle(16) }
        ev(MotionEvent.ACTION_DOWN, 0f, t0)
        for (i in 1..30) ev(MotionEvent.ACTION_MOVE, i * 40f, t0 + i * 16L)
        ev(MotionEvent.ACTION_UP, 1200f, t0 + 31 * 16L)
    }

    private fun row(nick: String): List<String> = app.texts().let { t -> t.drop(t.indexOf(nick)).take(6) }

    @Test
    fun chatListShowsConversationsNewestFirstAndUpdatesLive() {
        app.launch().click("消息").waitFor("登录后查看消息")
        val me = member("列表我"); val b = member("小北"); val c = member("小陈")
        val convB = converse(me, b, "北的自习卡")
        val convC = converse(me, c, "陈的自习卡")
        send(b, convB, "北的问候")
        send(c, convC, "陈的问候")
        signIn(me); app.click("消息").waitFor("陈的问候")
        val t = app.texts()
        assertTrue(t.toString(), t.indexOf("小陈") in 0 until t.indexOf("小北"))
        assertEquals(listOf("小北", "刚刚", "「北的自习卡」", "北的问候", "1"), row("小北").take(5))

        send(b, convB, "北又来了")
        app.waitFor("北又来了")
        until(what = "B moved to the top with 2 unread") { app.texts().let { it.indexOf("小北") < it.indexOf("小陈") } && row("小北")[4] == "2" }

        json(c.token, "POST", "api/v1/conversations/$convC/block")
        pullDown("「北的自习卡」")
        app.waitFor("已屏蔽")

        app.click("「北的自习卡」").waitFor("说点什么…").waitFor("北又来了").idle(300)
        app.click("返回").waitFor("北又来了")
        assertFalse(row("小北").contains("2"))
        until(what = "server unread cleared") { unread(me, convB) == 0 }
    }

    @Test
    fun chatDetailSendsRepliesRecallsAndForwards() {
        val me = member("详情我"); val b = member("阿贝"); val c = member("阿策")
        val conv = converse(me, b, "贝的卡片")
        val other = converse(me, c, "策的卡片")
        for (i in 1..35) send(b, conv, "历史$i")
        signIn(me); app.click("消息").click("阿贝").waitFor("历史35")
        assertFalse(app.has("历史1"))
        scrollToTop("历史35")
        app.waitFor("历史6")
        scrollToTop("历史6")
        app.waitFor("历史1")

        send(b, conv, "实时消息")
        app.waitFor("实时消息")
        until(what = "marked read") { unread(me, conv) == 0 }

        app.type(0, "你好呀").click("发送", exact = true).waitFor("你好呀")
        longClick("实时消息"); app.click("回复", exact = true).waitFor("回复 阿贝：实时消息")
        app.type(0, "收到").click("发送", exact = true).waitFor("阿贝：实时消息")
        until(what = "reply on server") { messages(b, conv).any { it.content == "收到" && it.replyTo?.preview == "实时消息" } }

        longClick("你好呀"); app.click("撤回", exact = true).waitFor("消息已撤回")
        until(what = "recalled for the peer") { messages(b, conv).first { it.senderId == me.id }.status == 1 }

        longClick("实时消息"); app.click("转发", exact = true).click("阿策")
        until(what = "forward toast") { ShadowToast.getTextOfLatestToast() == "已转发" }
        messages(c, other).let { assertTrue("$it", it.any { m -> m.content == "实时消息" && m.senderId == me.id }) }

    }

    @Test
    fun chatBlockClosesTheInput() {
        val me = member("屏蔽我"); val b = member("阿屏")
        val conv = converse(me, b, "屏的卡片")
        signIn(me); app.click("消息").click("阿屏").waitFor("说点什么…")
        app.menu("拉黑/屏蔽").waitFor("拉黑/屏蔽对方？").click("屏蔽", exact = true).waitFor("对话已屏蔽，无法继续发送消息")
        assertFalse(app.has("说点什么…"))
        val status = JsonParser.parseString(server.http(b.token, "GET", "api/v1/conversations").second).asJsonArray
            .map { it.asJsonObject }.first { it["id"].asLong == conv }["status"].asInt
        assertEquals(1, status)
        assertEquals(403, server.http(b.token, "POST", "api/v1/conversations/$conv/messages", mapOf("content" to "还在吗")).first)
    }

    @Test
    fun chatDetailSendsUpToTheImageLimitAndOpensTheViewer() {
        val me = member("图片我"); val b = member("阿图")
        val conv = converse(me, b, "图的卡片")
        signIn(me); app.click("消息").click("阿图").waitFor("还没有消息")
        val uris = (1..10).map { i ->
            Uri.fromFile(File(app.activity.cacheDir, "pick$i.png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, i.toByte())) })
        }
        app.click("图片", exact = true)
        val shadow = shadowOf(app.activity)
        val started = shadow.nextStartedActivityForResult
        val data = Intent().apply { clipData = ClipData.newRawUri("", uris[0]).also { clip -> uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) } } }
        shadow.receiveResult(started.intent, android.app.Activity.RESULT_OK, data)
        app.idle(200)
        assertEquals(9, app.texts().count { it == "×" })
        assertFalse(app.has("＋"))
        app.type(0, "看图").click("发送", exact = true)
        until(what = "image message on server") { messages(b, conv).any { it.images?.size == 9 } }
        app.waitFor("看图")
        val tile = app.find("看图")!!.up { it.config.getOrNull(SemanticsActions.OnLongClick) != null }
        fun SemanticsNode.leaves(): List<SemanticsNode> = children.flatMap { it.leaves() } +
            listOfNotNull(takeIf { config.getOrNull(SemanticsActions.OnClick) != null && children.none { c -> c.config.getOrNull(SemanticsActions.OnClick) != null } })
        tile.leaves().first().config.getOrNull(SemanticsActions.OnClick)!!.action!!.invoke()
        app.idle().waitFor("1 / 9")
    }

    @Test
    fun chatDetailViewModelShowsCacheFirstCatchesUpAfterItAndRecallsQuotes() {
        val me = member("规则我"); val b = member("阿规")
        val conv = converse(me, b, "规的卡片")
        val ids = (1..5).map { send(b, conv, "规$it") }
        signIn(me)
        val cached = messages(me, conv).take(3).let { it.dropLast(1) + it.last().copy(content = "缓存版") }
        container.chatCache.save(me.id, conv, cached)
        Thread.sleep(700)
        val vm = ChatDetailViewModel(container.api, container.realtime, container.chatCache, me.id, conv, 0)
        until(what = "caught up") { vm.state.value.messages.size >= 5 }
        app.idle(300)
        assertEquals(ids, vm.state.value.messages.map { it.id })
        assertEquals("缓存版", vm.state.value.messages[2].content)

        vm.send("回复规五", emptyList(), ids[4], {})
        until(what = "reply sent") { vm.state.value.messages.any { it.content == "回复规五" } }
        json(b.token, "POST", "api/v1/messages/${ids[4]}/recall")
        until(what = "recall applied") { vm.state.value.messages.first { it.id == ids[4] }.status == 1 }
        assertEquals("消息已撤回", vm.state.value.messages.last().replyTo?.preview)
    }

    @Test
    fun chatMessageCacheDebouncesWritesPerUser() = runBlocking {
        val cache = ChatMessageCache(RuntimeEnvironment.getApplication())
        cache.save(9001L, 7L, listOf(Message(id = 1)))
        cache.save(9001L, 7L, listOf(Message(id = 1), Message(id = 2)))
        cache.save(null, 7L, listOf(Message(id = 3)))
        assertTrue(cache.load(9001L, 7L).isEmpty())
        cache.save(9002L, 7L, (1L..600L).map { Message(id = it) })
        Thread.sleep(900)
        assertEquals(listOf(1L, 2L), cache.load(9001L, 7L).map { it.id })
        assertTrue(cache.load(null, 7L).isEmpty())
        assertEquals((101L..600L).toList(), cache.load(9002L, 7L).map { it.id })
        cache.clear(9001L)
        assertTrue(cache.load(9001L, 7L).isEmpty())
        assertEquals(500, cache.load(9002L, 7L).size)
    }
}
