/*
 * Drives the app through AppDriver against the stub server to check the Me tab and its
 * sub-screens, and checks MyCardsViewModel directly with a fake API. The helpers come in two
 * kinds: member, api and card set up data over HTTP with a member's token, while signIn, pick,
 * tapAvatarInSheet and enabled act on the screen. Most tests first seed server state through api,
 * then sign in and walk the UI. Some end by reading the server back through api to confirm what
 * the UI did.
 */
package com.pelvotra.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.google.gson.JsonParser
import com.pelvotra.app.data.Card
import com.pelvotra.app.ui.me.MyCardsViewModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Me and the screens under it, driven from MainActivity against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class MeTest {
    private val app = AppDriver()
    private val server get() = app.server

    private class Member(val name: String, val pass: String, val id: Long, val token: String)

    private fun member(nick: String = "成员"): Member {
        /**
         * The suffix is nanoTime modulo 100,000,000, so a name is "t" plus at most eight digits;
         * for example, 123456789012 gives "t56789012".
         */
        val name = "t" + System.nanoTime() % 1_000_000_00
        /**
         * registerUser returns the new id and its token, and api sends that token for this member.
         */
        val (id, token) = server.registerUser(name, "Pass2025x", nick)
        return Member(name, "Pass2025x", id, token)
    }

    private fun api(m: Member, method: String, path: String, json: Any? = null): com.google.gson.JsonElement {
        val (code, body) = server.http(m.token, method, path, json)
        // Any status outside 200..299 fails the test, with the method, path, code and body in the
        // message.
        assertTrue("$method $path -> $code $body", code in 200..299)
        // A blank body becomes JsonNull instead of failing in the parser, so callers that ignore
        // the result can call endpoints that send no body.
        return if (body.isBlank()) com.google.gson.JsonNull.INSTANCE else JsonParser.parseString(body)
    }

    /**
     * Posts a card with fixed fields and returns the id the server assigns. The description is the
     * title followed by "，一起来。", and receivedCommentOpensItsCard looks for that text on the detail
     * screen.
     */
    private fun card(m: Member, title: String): Long = api(m, "POST", "api/v1/cards", mapOf(
        "scene" to "study", "title" to title, "description" to "$title，一起来。", "whenType" to "week",
        "placeName" to "图书馆", "headcount" to 2, "tags" to listOf("安静"))).asJsonObject["id"].asLong

    /**
     * Waiting for 退出登录 makes sure the Me tab shows the signed-in view before the caller goes on.
     */
    private fun signIn(m: Member): AppDriver = app.launch().login(m.name, m.pass).click("我的").waitFor("退出登录")

    /** Answers the system picker the screen started with a file holding [bytes]. */
    private fun pick(bytes: ByteArray) {
        val file = File(app.activity.cacheDir, "pick${System.nanoTime()}.jpg").apply { writeBytes(bytes) }
        // Call this only after the screen has started an activity for result, because the newest
        // such request is the one answered. receiveResult needs that request's intent to find the
        // request code the screen used.
        val started = shadowOf(app.activity).peekNextStartedActivityForResult()
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Idles 300 ms so the result is handled before the caller checks the screen.
        app.idle(300)
    }

    /** Taps the sheet's avatar, the clickable block just above 点击更换头像 (it shows the picked image once one is picked). */
    private fun tapAvatarInSheet() {
        val hint = app.find("点击更换头像", exact = true)!!
        val siblings = hint.parent!!.children
        // Of the siblings before the hint, the last one with a click action is taken. Its action
        // is invoked directly through semantics instead of by a simulated touch.
        siblings.take(siblings.indexOfFirst { it.id == hint.id }).last { it.config.contains(androidx.compose.ui.semantics.SemanticsActions.OnClick) }
            .config[androidx.compose.ui.semantics.SemanticsActions.OnClick].action!!()
        app.idle()
    }

    /**
     * Walks up from the text's node, itself included, to the first node with a click action. It
     * reports that node as enabled unless it carries the Disabled property.
     */
    private fun enabled(text: String) = app.find(text, exact = true)!!.let { n ->
        generateSequence(n) { it.parent }.first { it.config.contains(androidx.compose.ui.semantics.SemanticsActions.OnClick) }
            .config.contains(androidx.compose.ui.semantics.SemanticsProperties.Disabled).not()
    }

    private fun AppDriver.waitUntil(what: () -> Boolean) {
        // Polls every 30 ms for up to 8 s; on timeout, the failure message lists the texts on
        // screen.
        val end = System.currentTimeMillis() + 8000
        while (!what()) { assertTrue("timed out; screen: ${texts()}", System.currentTimeMillis() < end); idle(30) }
    }

    /**
     * Each test starts with the stub reporting 1.0.29, which SettingsTest shows as already up to
     * date, so no update prompt appears mid-flow; 1.0.30 is restored afterwards.
     */
    @Before fun quiet() { server.latestVersion = "1.0.29" }
    @After fun reset() { server.latestVersion = "1.0.30" }

    @Test
    fun profileShowsEditsAndLogsOut() {
        val me = member("原来昵称")
        signIn(me).waitFor("原来昵称").waitFor("@${me.name}")
        // The first argument of type is the field index: 0 and 1 are the first and second text
        // fields of the edit sheet.
        app.click("编辑").waitFor("编辑资料").type(0, "新的昵称").type(1, "喜欢跑步").click("保存", exact = true)
        app.waitGone("编辑资料").waitFor("新的昵称").waitFor("喜欢跑步")
        assertFalse(app.has("原来昵称"))
        app.click("退出登录").click("退出", exact = true)
        app.waitGone("退出登录").click("我的").waitFor("登录后查看我的")
    }

    @Test
    fun avatarUploadSaysWhenRejected() {
        val me = member("头像用户")
        signIn(me).click("编辑")
        tapAvatarInSheet()
        // The payload "REJECT" is expected to be refused, which must show the rejection notice and
        // the link to feedback.
        pick("REJECT".toByteArray())
        app.waitFor("头像未通过审核").waitFor("去反馈一下")
        tapAvatarInSheet()
        // A second, different payload is expected to pass: the notice goes away, and the profile
        // fetched from the server then holds a /media/ path.
        pick(byteArrayOf(-1, -40, -1, 1, 2, 3))
        app.waitGone("头像未通过审核")
        assertTrue(api(me, "GET", "api/v1/me/profile").toString().contains("/media/"))
    }

    @Test
    fun myCardsByGroup() {
        val me = member()
        card(me, "进行中的卡片")
        card(me, "待复核的卡片")
        // card() runs inside the path first, so the new card is paused right after it is created;
        // the next line closes another card the same way.
        api(me, "POST", "api/v1/cards/${card(me, "已隐藏的卡片")}/pause")
        api(me, "POST", "api/v1/cards/${card(me, "已结束的卡片")}/close")
        // The list opens on the in-progress group, so only the first card may show there.
        signIn(me).click("我的需求").waitFor("进行中的卡片")
        assertFalse(app.has("待复核的卡片") || app.has("已隐藏的卡片") || app.has("已结束的卡片"))
        // Each group tab must show its own card and drop the previous group's card.
        app.click("审核中").waitFor("待复核的卡片").waitGone("进行中的卡片")
        app.click("已隐藏").waitFor("已隐藏的卡片").waitGone("待复核的卡片")
        app.click("已结束").waitFor("已结束的卡片").waitGone("已隐藏的卡片")
    }

    /** Replies for a group the user has left, a load's or a silent refresh's, leave the chosen group's list alone. */
    @Test
    fun myCardsViewModelKeepsTheChosenGroupsList() {
        // Every API call the view model makes appends its pending reply here, so calls[i] is the
        // i-th request. The test decides when, and in which order, the replies land.
        val calls = mutableListOf<CompletableDeferred<List<Card>>>()
        val version = MutableStateFlow(0)
        val vm = MyCardsViewModel(fakeApi { _, _ -> CompletableDeferred<List<Card>>().also { calls += it } }, version)
        // Runs queued main-looper work so launched coroutines reach their API calls or apply their
        // replies.
        fun settle() = shadowOf(Looper.getMainLooper()).idle()
        // The constructor's initial load becomes calls[0].
        settle()
        vm.load("paused"); settle()
        // The paused reply lands before the stale reply to the first load, and the state must
        // still show the paused group with card 2.
        calls[1].complete(listOf(Card(id = 2))); calls[0].complete(listOf(Card(id = 1))); settle()
        assertEquals("paused" to listOf(2L), vm.state.value.group to vm.state.value.cards.map { it.id })
        // Bumping the version starts a silent refresh of the paused group as calls[2]; switching
        // to closed then issues calls[3].
        version.value = 1; settle()
        vm.load("closed"); settle()
        // The refresh reply for the group left behind arrives first; it must neither end loading
        // nor put its cards on screen.
        calls[2].complete(listOf(Card(id = 2, title = "旧分组"))); settle()
        assertTrue("still loading closed", vm.state.value.loading)
        assertFalse(vm.state.value.cards.any { it.title == "旧分组" })
        calls[3].complete(listOf(Card(id = 3))); settle()
        // calls[3], the closed group's own reply, ends loading and shows card 3.
        assertEquals(false to listOf(3L), vm.state.value.loading to vm.state.value.cards.map { it.id })
    }

    @Test
    fun myInterestsWithdrawAndChat() {
        val owner = member("发布者")
        val accepted = card(owner, "会被同意的卡片")
        val pending = card(owner, "会被撤回的卡片")
        val me = member()
        // Only the accepted card's interest id is needed, for the owner's accept call.
        val a = api(me, "POST", "api/v1/cards/$accepted/interests", mapOf("note" to "我来")).asJsonObject["id"].asLong
        api(me, "POST", "api/v1/cards/$pending/interests", mapOf("note" to "我也来")).asJsonObject["id"].asLong
        api(owner, "POST", "api/v1/interests/$a/accept")
        // The pending interest is withdrawn through the UI. The accepted interest offers 去聊天,
        // which opens the chat about that card and leaves the list.
        signIn(me).click("我的意向").waitFor("会被撤回的卡片").click("撤回", exact = true).click("确认撤回")
        app.waitFor("已撤回")
        app.click("去聊天").waitFor("会被同意的卡片").waitGone("我的意向")
    }

    @Test
    fun receivedInterestsBadgeAcceptAndIgnore() {
        val me = member()
        val c1 = card(me, "收意向卡一")
        val c2 = card(me, "收意向卡二")
        val fan = member("热心同学")
        api(fan, "POST", "api/v1/cards/$c1/interests", mapOf("note" to "带我一个")).asJsonObject["id"].asLong
        api(fan, "POST", "api/v1/cards/$c2/interests", mapOf("note" to "我也想"))
        signIn(me)
        // Waits for the count 2 to appear on screen, as the badge for the two interests the fan
        // sent.
        app.waitUntil { "2" in app.texts() }
        app.click("收到的意向").waitFor("带我一个").waitFor("我也想")
        app.click("忽略", exact = true).waitFor("已忽略")
        app.click("同意", exact = true).waitFor("热心同学").waitGone("收到的意向")
        val statuses = api(me, "GET", "api/v1/me/received-interests?page=1").asJsonArray.map { it.asJsonObject["status"].asInt }.sorted()
        // One ignored and one accepted interest leave the status codes 1 and 2; sorting makes the
        // check independent of list order.
        assertEquals(listOf(1, 2), statuses)
    }

    @Test
    fun receivedCommentOpensItsCard() {
        val me = member()
        val c = card(me, "有人评论的卡片")
        val fan = member("评论同学")
        api(fan, "POST", "api/v1/cards/$c/comments", mapOf("content" to "我周三有空"))
        signIn(me)
        app.click("收到的评论").waitFor("我周三有空").waitFor("评论于「有人评论的卡片」")
        // Tapping the comment opens its card, which is recognised by the description that card()
        // builds.
        app.click("我周三有空").waitFor("有人评论的卡片，一起来。")
    }

    @Test
    fun feedbackWithImageThenListedWithReply() {
        val me = member()
        signIn(me).click("意见反馈").waitFor("提交反馈")
        // With no text typed, the submit button must be disabled.
        assertFalse("an empty feedback must not be sendable", enabled("提交反馈"))
        // ＋ starts the image picker, which pick then answers.
        app.type(0, "头像被误拦截了").click("＋")
        pick(byteArrayOf(1, 2, 3, 4))
        app.click("提交反馈", exact = true).waitFor("已提交，管理员会人工查看")
        val fb = api(me, "GET", "api/v1/me/feedback").asJsonArray.single().asJsonObject
        assertEquals(1, fb["images"].asJsonArray.size())
        // The reply is set on the server while the app is open, and the list screen then shows the
        // reply and the handled state.
        server.replyFeedback(fb["id"].asLong, "已经放行")
        app.click("查看我的反馈").waitFor("头像被误拦截了").waitFor("管理员回复：已经放行").waitFor("已处理")
    }
}
