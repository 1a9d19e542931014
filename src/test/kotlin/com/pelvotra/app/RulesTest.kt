/*
 * Checks the data layer's rules one unit at a time. The HTTP cache and auth interceptors run
 * inside a plain OkHttpClient against a MockWebServer. Error mapping and the messenger are checked
 * through the notices collected from AppMessenger. The realtime client, load gate, refresh
 * throttle and profile cache are driven directly. Some tests reach private fields by reflection,
 * either to route RealtimeClient's HTTP client through the mock server or to read ProfileCache's
 * preferences.
 */
package com.pelvotra.app

import android.os.SystemClock
import com.pelvotra.app.data.ApiCacheInterceptor
import com.pelvotra.app.data.ApiException
import com.pelvotra.app.data.AppMessenger
import com.pelvotra.app.data.AppNotice
import com.pelvotra.app.data.AuthInterceptor
import com.pelvotra.app.data.LoadGate
import com.pelvotra.app.data.ProfileCache
import com.pelvotra.app.data.RealtimeClient
import com.pelvotra.app.data.RealtimeEvent
import com.pelvotra.app.data.RefreshThrottle
import com.pelvotra.app.data.toApiException
import com.pelvotra.app.data.toUiError
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import retrofit2.HttpException
import stubs.StubServer
import retrofit2.Response
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = (org.robolectric.RuntimeEnvironment.getApplication() as PelvotraApplication)
    private val store get() = app.container.authStore
    /**
     * A fresh mock server is started for each test instance and shut down in stop.
     */
    private val web = MockWebServer().apply { start() }
    /**
     * Signs in a member that has only an id and a token; the auth store then holds that token for
     * the interceptors and the realtime client.
     */
    private fun user(id: Long, token: String = "tok$id") = signIn(Member("u", "p", id, token))

    @After
    fun stop() = web.shutdown()

    private fun notices(block: () -> Unit): List<AppNotice> {
        val seen = mutableListOf<AppNotice>()
        // Started undispatched on the unconfined dispatcher, the collector is subscribed before
        // block runs, so the notices block sends are caught. The job is cancelled right after
        // block returns.
        val job = GlobalScope.launch(Dispatchers.Unconfined, start = CoroutineStart.UNDISPATCHED) { AppMessenger.events.collect { seen += it } }
        block(); job.cancel()
        return seen
    }

    @Test
    fun apiCacheTtlBypassFallbacksPerUserAndInvalidation() {
        val cache = ApiCacheInterceptor(app, store)
        val http = OkHttpClient.Builder().addInterceptor(cache).retryOnConnectionFailure(false).build()
        // Returns the body and the X-Offline-Cache header; the header X-Bypass-Cache: 1 makes the
        // interceptor skip a fresh entry.
        fun get(path: String, bypass: Boolean = false) = http.newCall(Request.Builder().url(web.url(path))
            .apply { if (bypass) header("X-Bypass-Cache", "1") }.build()).execute().use { it.body!!.string() to it.header("X-Offline-Cache") }
        fun post(path: String) = http.newCall(Request.Builder().url(web.url(path)).post("{}".toRequestBody()).build()).execute().close()
        // Backdates every cached file's modified time by the given seconds, so the test ages
        // entries without waiting.
        fun age(seconds: Long) = File(app.filesDir, "api_cache").walk().filter { it.isFile }
            .forEach { it.setLastModified(System.currentTimeMillis() - seconds * 1000) }
        // MockWebServer answers in queue order, and a request served from the cache consumes
        // nothing. Whatever is still queued therefore shows which requests reached the network.
        fun serve(vararg bodies: String) = bodies.forEach { web.enqueue(MockResponse().setBody(it)) }

        user(1)
        serve("a1", "a2", "a3")
        assertEquals("a1", get("/api/v1/cards").first)
        // a2 stays queued because this second read is served from the cache.
        assertEquals("fresh within 20 s", "a1", get("/api/v1/cards").first)
        assertEquals("bypass", "a2", get("/api/v1/cards", bypass = true).first)
        age(21)
        // At 21 s old the entry is past its 20 s lifetime, so the network answers with a3.
        assertEquals("stale after 20 s", "a3", get("/api/v1/cards").first)
        serve("m1", "m2")
        get("/api/v1/conversations/5/messages")
        // Message lists are not cached: both reads go to the network, and the second one gets m2.
        assertEquals("no TTL, no cache", "m2", get("/api/v1/conversations/5/messages").first)

        age(60)
        web.enqueue(MockResponse().setResponseCode(503).setBody("down"))
        // With the entry 60 s old, the 503 still falls back to it, marked with X-Offline-Cache 1;
        // the same happens when the connection drops below.
        assertEquals("5xx serves the cache", "a3" to "1", get("/api/v1/cards"))
        web.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))
        assertEquals("offline serves the cache", "a3" to "1", get("/api/v1/cards"))

        user(2)
        serve("b1")
        // User 2 has no entry of its own, so the network answers even though user 1's cards are
        // cached.
        assertEquals("per user", "b1", get("/api/v1/cards").first)
        // The queue holds p1 for the profile read, one ok for each post and b2 for the final cards
        // read. The cached profile read in between takes nothing.
        serve("p1", "ok", "ok", "b2")
        get("/api/v1/users/7/profile")
        // Posting a chat message leaves the cached profile in place.
        post("/api/v1/conversations/5/messages")
        assertEquals("chat writes keep the cache", "p1", get("/api/v1/users/7/profile").first)
        post("/api/v1/cards/3/comments")
        // The comment post clears user 2's cache, so the cards read reaches the network and gets
        // b2.
        assertEquals("other writes clear it", "b2", get("/api/v1/cards").first)
        user(1)
        age(0)
        // age(0) makes every file fresh, and user 1 still gets a3, so the clearing touched only
        // user 2's files.
        assertEquals("only the writer's files", "a3", get("/api/v1/cards").first)
    }

    @Test
    fun authInterceptorRenewsAndClearsOnlyASentToken() {
        val http = OkHttpClient.Builder().addInterceptor(AuthInterceptor(store)).build()
        fun call() = http.newCall(Request.Builder().url(web.url("/x")).build()).execute().close()
        web.enqueue(MockResponse().setResponseCode(401))
        call()
        // While signed out, the request goes without an Authorization header.
        assertNull(web.takeRequest().getHeader("Authorization"))
        user(3, "old")
        web.enqueue(MockResponse().setHeader("X-Renewed-Token", "new"))
        call()
        assertEquals("Bearer old", web.takeRequest().getHeader("Authorization"))
        // An X-Renewed-Token header on a response replaces the stored token.
        assertEquals("new", store.token)
        web.enqueue(MockResponse().setResponseCode(401))
        call()
        assertEquals("Bearer new", web.takeRequest().getHeader("Authorization"))
        // A 401 for a request that carried the current token signs the user out.
        assertFalse(store.isLoggedIn)
    }

    @Test
    fun toUiErrorTextsCodesAndNotifiesOnce() {
        fun http(code: Int, body: String = "") = HttpException(Response.error<Any>(code, body.toResponseBody()))
        val body = """{"code":"CONTENT_REJECTED","message":"内容未通过审核","details":{"signals":["ip:太快","词:违禁","太快",""]}}"""
        // Each signal is cut after its first colon, blanks are dropped and duplicates removed, so
        // ["ip:太快","词:违禁","太快",""] becomes 太快、违禁 after the message.
        assertEquals("内容未通过审核\n可能原因：太快、违禁", http(422, body).toUiError(false).message)
        assertEquals("CONTENT_REJECTED", http(422, body).toUiError(false).code)
        assertEquals(listOf(401, 403, 404, 429, 500).map { http(it).toUiError(false).message },
            listOf("登录已失效，请重新登录", "没有权限执行这个操作", "内容不存在或已被删除", "操作太频繁，请稍后再试", "请求失败，请稍后重试"))
        assertEquals("网络不可用，请检查网络后重试", IOException().toUiError(false).message)
        val shown = notices {
            // The nanoTime suffix keeps each text unique, so the messenger's duplicate filter
            // cannot drop it because of an earlier test.
            val e = http(409, """{"message":"只提示一次${System.nanoTime()}"}""").toApiException()
            e.toUiError()
            ApiException(null, "未提示过${System.nanoTime()}").toUiError()
        }
        // Converting first and then calling toUiError gives a single notice for that error. An
        // ApiException with no code gives one more, so two in all.
        assertEquals(2, shown.size)
        assertTrue(shown[0].message.startsWith("只提示一次") && shown[1].message.startsWith("未提示过"))
    }

    @Test
    fun appMessengerDropsDuplicatesWithin1200ms() {
        val text = "重复${System.nanoTime()}"
        val shown = notices {
            // The padded copy counts as the same text and is dropped. After a different notice,
            // the same text shows again.
            AppMessenger.error(text); AppMessenger.error(" $text "); AppMessenger.show("其他$text"); AppMessenger.error(text)
            // 1.25 s later, the repeat is past the 1200 ms window and shows again.
            Thread.sleep(1_250); AppMessenger.error(text)
        }
        assertEquals(listOf(text, "其他$text", text, text), shown.map { it.message })
    }

    @Test
    fun realtimeClientParsesFramesAndConnectsOnlyWhenItShould() {
        val client = app.container.realtime
        val events = mutableListOf<RealtimeEvent>()
        val job = GlobalScope.launch(Dispatchers.Unconfined, start = CoroutineStart.UNDISPATCHED) { client.events.collect { events += it } }
        // Only three of the seven frames produce an event. The others are dropped: the one that is
        // not JSON, the unknown type, the message without convId and the card without an id.
        listOf("""{"type":"message","data":{"id":1}}""", "not json", """{"type":"other"}""", """{"type":"card","data":{"title":"x"}}""",
            """{"type":"message","convId":4,"senderName":null,"cardTitle":"卡","data":{"id":9,"content":"嗨"}}""",
            """{"type":"card","data":{"id":5,"status":3}}""", """{"type":"profile","data":{"userId":6,"nickname":"新名"}}""",
        ).forEach(client::receive)
        assertEquals(listOf(RealtimeEvent.NewMessage(4, com.pelvotra.app.data.Message(id = 9, content = "嗨"), null, "卡"),
            RealtimeEvent.CardStatusChanged(5, null, 3, null), RealtimeEvent.ProfileChanged(6, "新名", null)),
            events.filterNot { it is RealtimeEvent.Disconnected })

        val me = StubServer.shared().member("连接")
        // Being in the foreground alone does not connect while signed out.
        client.setForeground(true)
        Thread.sleep(300)
        assertFalse("signed out", client.connected.value)
        client.setForeground(false)
        signIn(me)
        Thread.sleep(300)
        // Signed in but in the background with no service, the client stays offline. Below, it
        // connects once it is signed in and either in the foreground or running the service.
        assertFalse("background without service", client.connected.value)
        client.setServiceActive(true)
        waitUntil(what = "service connect") { client.connected.value }
        client.setServiceActive(false)
        // Turning the service off while in the background disconnects at once, with no wait.
        assertFalse(client.connected.value)
        client.setForeground(true)
        waitUntil(what = "foreground connect") { client.connected.value }
        store.clear()
        // Clearing the store signs the user out, which must close the socket.
        waitUntil(what = "logout disconnect") { !client.connected.value }
        job.cancel()
    }

    @Test
    fun realtimeReconnectBacksOffFrom2sThen4sAndRestartsAfterAnOpen() {
        user(14, "bad")
        val client = RealtimeClient(store)
        fun field(name: String) = RealtimeClient::class.java.getDeclaredField(name).apply { isAccessible = true }
        // Replaces the private HTTP client with one that uses the mock server as its proxy, so the
        // socket's request lands there.
        field("client").set(client, OkHttpClient.Builder().proxy(web.toProxyAddress()).build())
        val open = MockResponse().withWebSocketUpgrade(object : okhttp3.WebSocketListener() {})
        // The first two attempts get 401, the third opens the socket, and the attempt after the
        // drop gets 401; 0 marks the upgrade.
        listOf(401, 401, 0, 401).forEach { web.enqueue(if (it == 0) open else MockResponse().setResponseCode(it)) }
        client.setForeground(true)
        val first = web.takeRequest(10, TimeUnit.SECONDS)!!
        assertTrue(first.requestLine.contains("/ws/chat") && first.getHeader("Authorization") == "Bearer bad")
        fun next() = web.takeRequest(15, TimeUnit.SECONDS)!!.let { System.nanoTime() }
        // at holds the first request's time followed by the next two attempts' times; next waits
        // up to 15 s for each request.
        val at = mutableListOf(System.nanoTime(), next(), next())
        waitUntil(what = "open") { client.connected.value }
        // After the open time is recorded, the open socket is cancelled, so the next attempt
        // follows a drop from an open connection.
        at += System.nanoTime()
        (field("socket").get(client) as okhttp3.WebSocket).cancel()
        at += next()
        // Leaving the foreground and signing out take away both conditions for connecting before
        // the server shuts down.
        client.setForeground(false); store.clear()
        // Gaps in ms between the attempts: first to second, second to third, third to the open,
        // and the open to the attempt after the drop. The gap up to the open is not checked.
        val gaps = at.zipWithNext { a, b -> (b - a) / 1_000_000 }
        // The ranges leave slack, so a 2 s delay may measure anywhere from 1800 to 3700 ms and a 4
        // s delay from 3800 to 7500 ms.
        assertTrue("2 s, 4 s, then 2 s again after a drop from an open socket: $gaps",
            gaps[0] in 1_800..3_700 && gaps[1] in 3_800..7_500 && gaps[3] in 1_800..3_700)
    }

    /** The old socket's late close leaves the new one be, and a reconnect still pending opens no second socket. */
    @Test
    fun realtimeKeepsOneSocketWhenALateCloseOrAPendingReconnectMeetsANewOne() {
        user(15)
        val client = RealtimeClient(store)
        fun field(name: String) = RealtimeClient::class.java.getDeclaredField(name).apply { isAccessible = true }
        field("client").set(client, OkHttpClient.Builder().proxy(web.toProxyAddress()).build())
        // The server side answers a close with a close.
        val closesBack = object : okhttp3.WebSocketListener() {
            override fun onClosing(webSocket: okhttp3.WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        }
        repeat(3) { web.enqueue(MockResponse().withWebSocketUpgrade(closesBack)) }
        client.setForeground(true)
        waitUntil(what = "open") { client.connected.value }
        val first = field("socket").get(client) as okhttp3.WebSocket
        // Cancelling the first socket drops the connection; as the backoff test shows, a reconnect
        // then follows 2 s later.
        first.cancel()
        waitUntil(what = "drop") { !client.connected.value }
        // Starting the service connects at once with the second queued upgrade, while that
        // reconnect is still pending.
        client.setServiceActive(true)
        waitUntil(what = "second open") { client.connected.value }
        (field("listener").get(client) as okhttp3.WebSocketListener).onClosed(first, 1000, "late")
        // Just before this, the client's own listener got onClosed for the first socket, as if its
        // close came late; the current socket must stay connected.
        assertTrue("a late close of the old socket", client.connected.value)
        Thread.sleep(2_600)
        // Past the 2 s mark only two upgrade requests have reached the server, so the pending
        // reconnect opened no third socket.
        assertEquals("the reconnect due 2 s after the drop", 2, web.requestCount)
        client.setForeground(false); client.setServiceActive(false); store.clear()
    }

    @Test
    fun loadGateAndRefreshThrottle() {
        val gate = LoadGate(freshMillis = 1_000)
        assertTrue(gate.isStale())
        // The first resume never refreshes, even though the gate starts stale.
        assertFalse("first resume skipped", gate.shouldRefreshOnResume())
        gate.markLoaded()
        assertFalse(gate.shouldRefreshOnResume())
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_001))
        // Once more than freshMillis has passed since markLoaded, a resume asks for a refresh.
        assertTrue(gate.shouldRefreshOnResume())
        val hold = CompletableDeferred<Unit>()
        var runs = 0
        gate.launch(GlobalScope) { runs++; hold.await() }
        // While the first block still awaits hold, a second launch is skipped, not queued, so runs
        // stays 1.
        gate.launch(GlobalScope) { runs++ }
        Thread.sleep(100)
        assertEquals("one in flight", 1, runs)
        hold.complete(Unit)
        waitUntil { !gate.inFlight }
        gate.launch(GlobalScope) { runs++ }
        // Once inFlight is false, the gate runs blocks again.
        waitUntil { runs == 2 }

        val throttle = RefreshThrottle(3_000)
        ShadowSystemClock.advanceBy(Duration.ofMillis(10_000))
        assertTrue(throttle.tryAcquire())
        ShadowSystemClock.advanceBy(Duration.ofMillis(2_000))
        // The first try was granted; 2 s later a try is refused.
        assertFalse(throttle.tryAcquire())
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_000))
        // 3 s after the granted try, a try is granted again.
        assertTrue("a denial does not restart the interval", throttle.tryAcquire())
    }

    @Test
    fun profileCacheSkipsSameAndBadIdsAndDebouncesWrites() {
        ProfileCache.clear()
        // Reads the private preferences by reflection to see when the cache writes to disk.
        val prefs = ProfileCache::class.java.getDeclaredField("prefs").apply { isAccessible = true }.get(ProfileCache) as android.content.SharedPreferences
        val before = ProfileCache.profiles.value
        ProfileCache.updateAll(listOf(com.pelvotra.app.data.ProfileUpdate(0, "零", null), com.pelvotra.app.data.ProfileUpdate(null, "空", null)))
        // Ids 0 and null are skipped, so the flow keeps the very same value object.
        assertTrue(before === ProfileCache.profiles.value)
        ProfileCache.update(8, "甲", null)
        val once = ProfileCache.profiles.value
        ProfileCache.update(8, "甲", null)
        assertTrue("unchanged input emits nothing", once === ProfileCache.profiles.value)
        ProfileCache.update(8, "乙", "a.png")
        // The write is debounced, so the disk copy is still empty right after the update.
        assertNull("written only after 300 ms", prefs.getString("profiles", null))
        waitUntil { prefs.getString("profiles", null) != null }
        assertTrue(prefs.getString("profiles", null)!!.contains("乙"))
        ProfileCache.update(9, "丙", null)
        ProfileCache.clear()
        Thread.sleep(500)
        // clear cancels the write pending for id 9 and also leaves no stored profiles, although 乙
        // had already been written.
        assertNull("clear cancels the pending write", prefs.getString("profiles", null))
    }
}
