/*
 * Holds test helpers shared with the other tests and checks the app's background paths. Extensions
 * on StubServer create members, cards, accepted conversations and messages over HTTP. signIn saves
 * an AuthResponse straight into the auth store. receive pushes a frame into a RealtimeClient's
 * private WebSocket listener, and fakeApi builds an ApiService from a lambda. The tests run
 * RealtimeService, RealtimeRestartWorker, NotificationFallbackWorker and the boot broadcast
 * against the shared stub server, then read the notifications, service starts and unique work that
 * Robolectric and WorkManager record.
 */
package com.pelvotra.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.OneTimeWorkRequest
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.pelvotra.app.data.ApiService
import com.pelvotra.app.data.AuthResponse
import com.pelvotra.app.data.NotificationFallbackWorker
import com.pelvotra.app.data.NotificationPrefs
import com.pelvotra.app.data.RealtimeClient
import com.pelvotra.app.data.RealtimeRestartWorker
import com.pelvotra.app.data.RealtimeService
import kotlinx.coroutines.CompletableDeferred
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.lang.reflect.Proxy
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/** A fresh member of the stub server: (username, password, id, token). */
internal data class Member(val name: String, val pass: String, val id: Long, val token: String)

/**
 * The username is "t" plus nanoTime modulo 100,000,000, so it has at most eight digits; for
 * example, nanoTime 12345678901234 gives "t78901234". Every member gets the same password, and
 * registerUser's pair supplies the id and token.
 */
internal fun StubServer.member(nick: String): Member {
    val name = "t" + System.nanoTime() % 1_000_000_00
    val (id, token) = registerUser(name, "Pass1234", nick)
    return Member(name, "Pass1234", id, token)
}

/**
 * Any status other than 200 fails through check's IllegalStateException, naming the method, path,
 * status and body. A body that is not a JSON object fails in asJsonObject.
 */
internal fun StubServer.json(m: Member, method: String, path: String, body: Any? = null) =
    http(m.token, method, path, body).let { (code, text) ->
        check(code == 200) { "$method $path -> $code $text" }
        JsonParser.parseString(text).asJsonObject
    }

/**
 * Posts a study card with fixed fields as [owner] and returns the id from the response.
 */
internal fun StubServer.card(owner: Member, title: String) = json(owner, "POST", "api/v1/cards",
    mapOf("scene" to "study", "title" to title, "description" to "一起", "whenType" to "week", "placeName" to "图书馆"))["id"].asLong

/** [other] shows interest in a card of [owner], who accepts: the conversation's id. */
internal fun StubServer.conversation(owner: Member, other: Member, cardId: Long): Long {
    // The conversation exists only once the owner accepts, so both calls are needed, in this
    // order, each with its own member's token.
    val interest = json(other, "POST", "api/v1/cards/$cardId/interests", mapOf("note" to "我来"))["id"].asLong
    return json(owner, "POST", "api/v1/interests/$interest/accept")["conversationId"].asLong
}

/**
 * Posts [text] as [from] into the conversation; like every json call, it needs a 200 answer.
 */
internal fun StubServer.say(from: Member, convId: Long, text: String) =
    json(from, "POST", "api/v1/conversations/$convId/messages", mapOf("content" to text))

/** Signs [m] in the way a login does, without the UI. */
internal fun signIn(m: Member) = ((org.robolectric.RuntimeEnvironment.getApplication() as PelvotraApplication)).container.authStore
    .save(Gson().fromJson("""{"token":"${m.token}","user":{"id":${m.id},"nickname":"me"}}""", AuthResponse::class.java))

/** Feeds one realtime frame to [this] client as if the server had sent it. */
internal fun RealtimeClient.receive(frame: String) {
    // The listener field is private, so it is read by reflection; the frame then goes through the
    // same onMessage a server frame would.
    val f = RealtimeClient::class.java.getDeclaredField("listener").apply { isAccessible = true }
    // A do-nothing socket that only fills onMessage's first argument; every send and close reports
    // false.
    val socket = object : okhttp3.WebSocket {
        override fun request() = okhttp3.Request.Builder().url("http://localhost/").build()
        override fun queueSize() = 0L
        override fun send(text: String) = false
        override fun send(bytes: okio.ByteString) = false
        override fun close(code: Int, reason: String?) = false
        override fun cancel() = Unit
    }
    (f.get(this) as WebSocketListener).onMessage(socket, frame)
}

/**
 * An ApiService answering each call by [answer] (method name, arguments). A CompletableDeferred
 * answer holds the call, cancellably like a real request, until the test completes it.
 */
@Suppress("UNCHECKED_CAST")
internal fun fakeApi(answer: (String, Array<Any?>) -> Any?): ApiService =
    Proxy.newProxyInstance(ApiService::class.java.classLoader, arrayOf(ApiService::class.java)) { _, m, args ->
        when (val out = answer(m.name, args)) {
            is CompletableDeferred<*> -> suspend { out.await() }.startCoroutineUninterceptedOrReturn(args.last() as Continuation<Any?>)
            else -> out
        }
    } as ApiService

/**
 * ok() is tested before the clock, so a condition that turns true at the deadline still passes.
 * Otherwise check throws an IllegalStateException naming [what] once [timeoutMs] has passed, with
 * the main looper idled and 20 ms slept between tries.
 */
internal fun waitUntil(timeoutMs: Long = 8000, what: String = "condition", ok: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!ok()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    /**
     * The Robolectric application, whose container holds the realtime client, auth store and API
     * cache these tests act on.
     */
    private val app = (org.robolectric.RuntimeEnvironment.getApplication() as PelvotraApplication)
    private val server = StubServer.shared()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Keeps the posted notifications that are still active under [tag], matched by identity, so a
     * notification cancelled by the app or by cancelAll no longer counts.
     */
    private fun posted(tag: String) = nm.allNotifications.filter { n -> nm.activeNotifications.any { it.tag == tag && it.notification === n } }
    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

    @Before
    fun setUp() {
        // The app is in the background here; an earlier test's activity may have left the (static) process lifecycle started.
        (androidx.lifecycle.ProcessLifecycleOwner.get().lifecycle as androidx.lifecycle.LifecycleRegistry).currentState =
            androidx.lifecycle.Lifecycle.State.CREATED
        // WorkManager keeps its static instance across tests, so a fresh one is set up here.
        listOf("sDefaultInstance", "sDelegatedInstance").forEach {
            androidx.work.impl.WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        // Must follow the reflection reset above, because WorkManager.initialize refuses to run
        // while an instance is still set.
        WorkManager.initialize(app, androidx.work.Configuration.Builder().build())
        // Every test starts with notifications on, whatever an earlier test left in the prefs.
        NotificationPrefs.setEnabled(app, true)
    }

    /**
     * Robolectric hands out each recorded start only once, so every call consumes one; it returns
     * null when none are left.
     */
    private fun startedService(): Intent? = shadowOf(app).nextStartedService

    /** Runs [worker] once through WorkManager: true for success, false for a retry. */
    private fun run(worker: Class<out ListenableWorker>): Boolean {
        val request = OneTimeWorkRequest.Builder(worker).build()
        val wm = WorkManager.getInstance(app)
        // result.get() blocks until the request is stored, so the first poll of its WorkInfo finds
        // it.
        wm.enqueue(request).result.get()
        var info: WorkInfo? = null
        waitUntil(20_000, worker.simpleName) {
            info = wm.getWorkInfoById(request.id).get()
            // Stops when the work is finished, or back in ENQUEUED after at least one run, which
            // is how a retry shows; the 20 s limit leaves time for WorkManager's executor.
            info!!.state.isFinished || (info!!.state == WorkInfo.State.ENQUEUED && info!!.runAttemptCount > 0)
        }
        // True only for SUCCEEDED; a retry or a failure gives false.
        return info!!.state == WorkInfo.State.SUCCEEDED
    }

    @Test
    fun serviceNotifiesForOthersOnlyAndRestartsAfterTaskRemoval() {
        val me = server.member("我自己"); val other = server.member("小周")
        signIn(me)
        // create() runs only onCreate, which must already put the service in the foreground with
        // its notification.
        val controller = Robolectric.buildService(RealtimeService::class.java).create()
        assertEquals("消息通知已开启", shadowOf(controller.get()).lastForegroundNotification.text(Notification.EXTRA_TITLE))
        // Nothing the server pushes reaches the service before the socket is up, so every later
        // notice depends on this wait.
        waitUntil(what = "socket") { app.container.realtime.connected.value }

        val cardId = server.card(me, "夜跑搭子")
        val convId = server.conversation(me, other, cardId)
        // The interest [other] registers inside conversation() must raise a single notice tagged
        // received-interests for the signed-in owner.
        waitUntil(what = "interest notice") { posted("received-interests").isNotEmpty() }
        val interest = posted("received-interests").single()
        assertEquals("新的意向", interest.text(Notification.EXTRA_TITLE))
        assertEquals("小周 想加入「夜跑搭子」", interest.text(Notification.EXTRA_TEXT))
        // Tapping the notice opens the same target as its tag.
        assertEquals("received-interests", shadowOf(interest.contentIntent).savedIntent.getStringExtra(RealtimeService.EXTRA_OPEN_TARGET))

        // A frame from the signed-in member himself; the check on "none for one's own message"
        // below confirms it raised no notice.
        app.container.realtime.receive("""{"type":"message","convId":$convId,"senderName":"我自己","data":{"id":1,"senderId":${me.id},"content":"我发的"}}""")
        // Sent through the server, so the frame arrives over the real socket.
        server.say(other, convId, "明晚七点见")
        waitUntil(what = "message notice") { posted("conversation").isNotEmpty() }
        val message = posted("conversation").single()
        assertEquals("小周", message.text(Notification.EXTRA_TITLE))
        assertEquals("明晚七点见", message.text(Notification.EXTRA_TEXT))
        assertEquals("夜跑搭子", message.text(Notification.EXTRA_SUB_TEXT))
        val tap = shadowOf(message.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        // The tap opens MainActivity with the conversation's id; 0 is only getLongExtra's default
        // when the extra is absent.
        assertEquals(convId, tap.getLongExtra(RealtimeService.EXTRA_CONVERSATION_ID, 0))

        server.json(other, "POST", "api/v1/cards/$cardId/comments", mapOf("content" to "带上我"))
        waitUntil(what = "comment notice") { posted("received-comments").isNotEmpty() }
        assertEquals("新评论", posted("received-comments").single().text(Notification.EXTRA_TITLE))
        assertEquals("小周：带上我", posted("received-comments").single().text(Notification.EXTRA_TEXT))
        assertTrue("none for one's own message", nm.allNotifications.none { it.text(Notification.EXTRA_TEXT) == "我发的" })

        // onTaskRemoved must enqueue the unique restart work, which is still pending here.
        controller.get().onTaskRemoved(null)
        val restart = WorkManager.getInstance(app).getWorkInfosForUniqueWork("pelvotra_realtime_restart").get()
        assertFalse(restart.single().state.isFinished)
        controller.destroy()
        // After destroy, the client no longer counts the service as active, so the worker has
        // something to restart.
        assertTrue(!app.container.realtime.isServiceActive())

        val worker = RealtimeRestartWorker::class.java
        // Drains the starts recorded so far, so the next startedService shows only what the worker
        // starts.
        while (startedService() != null) Unit
        assertTrue(run(worker))
        assertEquals(RealtimeService::class.java.name, startedService()?.component?.className)
        // With notifications off, and below with the user signed out, the worker still succeeds
        // but starts nothing.
        NotificationPrefs.setEnabled(app, false)
        assertTrue(run(worker))
        assertNull(startedService())
        NotificationPrefs.setEnabled(app, true); app.container.authStore.clear()
        assertTrue(run(worker))
        assertNull(startedService())
    }

    @Test
    fun fallbackWorkerNotifiesEachNewMessageOnce() {
        val me = server.member("我自己"); val other = server.member("小林")
        val convId = server.conversation(me, other, server.card(me, "火锅拼单"))
        server.say(other, convId, "在吗")
        val worker = NotificationFallbackWorker::class.java

        // While signed out, the worker succeeds without posting anything.
        assertTrue(run(worker))
        assertTrue("signed out posts nothing", nm.allNotifications.isEmpty())
        signIn(me)
        NotificationPrefs.setEnabled(app, false)
        assertTrue(run(worker))
        assertTrue("switched off posts nothing", nm.allNotifications.isEmpty())
        NotificationPrefs.setEnabled(app, true)

        assertTrue(run(worker))
        val n = posted("conversation").single()
        assertEquals("小林", n.text(Notification.EXTRA_TITLE))
        assertEquals("在吗", n.text(Notification.EXTRA_TEXT))
        assertEquals("火锅拼单", n.text(Notification.EXTRA_SUB_TEXT))
        // Clearing the notifications, and below the API cache, makes the next run fetch the same
        // message again; it must not post it a second time.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        app.container.apiCache.clearAll()
        run(worker)
        assertTrue("never twice for one message", nm.allNotifications.isEmpty())

        // A newer message is posted on the next run, as the only active conversation notice.
        server.say(other, convId, "人呢")
        app.container.apiCache.clearAll()
        run(worker)
        assertEquals("人呢", posted("conversation").single().text(Notification.EXTRA_TEXT))

        // The server rejects this token, so the fetch fails; the worker answers with a retry,
        // which run reports as false.
        signIn(me.copy(token = "revoked"))
        app.container.apiCache.clearAll()
        assertFalse("a failed fetch retries", run(worker))
    }

    @Test
    fun bootStartsOnlyWhenSignedInWithNotificationsOn() {
        // Aimed at the app's own package so the app's receiver gets it; idling the main looper
        // then delivers it.
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName)
        // The periodic fallback work is looked up by this unique name; the boot path should
        // schedule it alongside the service start.
        val periodic = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("pelvotra_notification_fallback").get() }
        app.sendBroadcast(boot); shadowOf(android.os.Looper.getMainLooper()).idle()
        // Signed out: neither the service nor the periodic work starts.
        assertNull(startedService()); assertTrue(periodic().isEmpty())

        signIn(server.member("开机"))
        NotificationPrefs.setEnabled(app, false)
        app.sendBroadcast(boot); shadowOf(android.os.Looper.getMainLooper()).idle()
        // Signed in but with notifications off: still nothing starts.
        assertNull(startedService()); assertTrue(periodic().isEmpty())

        NotificationPrefs.setEnabled(app, true)
        app.sendBroadcast(boot); shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(RealtimeService::class.java.name, startedService()?.component?.className)
        // Signed in with notifications on: the service starts and the periodic work is pending.
        assertFalse(periodic().single().state.isFinished)
    }
}
