/*
 * Drives the app shell end to end: moving between tabs and the signed-in entries, an in-app notice
 * for a message that arrives while the process is in the foreground, a launch intent that names a
 * conversation, logout, and the automatic update prompt. Each test runs MainActivity through
 * AppDriver. Data is set up directly on the stub server with the Member helpers from
 * BackgroundTest.kt. Sign-in goes through signIn, which writes to the auth store, rather than
 * through the login screen.
 */
package com.pelvotra.app

import android.content.Intent
import com.pelvotra.app.data.RealtimeService
import com.pelvotra.app.ui.update.UpdateViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppRootTest {
    /**
     * A new driver for each test; its constructor clears the WorkManager, androidx.startup and
     * Compose dispatcher state left behind by the previous test.
     */
    private val app = AppDriver()
    /** The machine may be busy: waits are long, they end as soon as the text shows. */
    private val T = 30_000L
    private val context get() = (org.robolectric.RuntimeEnvironment.getApplication() as PelvotraApplication)
    /**
     * Sets UpdateViewModel's static autoChecked flag by reflection. setUp sets it to true before
     * every test. Only autoUpdateCheckOffersTheNewerRelease clears it before launching, and that
     * test then expects the newer-release prompt.
     */
    private fun autoChecked(value: Boolean) =
        UpdateViewModel::class.java.getDeclaredField("autoChecked").apply { isAccessible = true }.setBoolean(null, value)

    @Before
    fun setUp() {
        autoChecked(true)
        shadowOf(context).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Goes back the way the system back key would, through the activity's dispatcher, then idles
     * so the screen underneath recomposes.
     */
    private fun back() = app.apply { activity.onBackPressedDispatcher.onBackPressed(); idle() }

    @Test
    fun guestHallThenEveryTabAndMeEntryOpensAndBackReturns() {
        app.launch().waitFor("大厅", T)
        app.click("消息").waitFor("登录后查看消息", T)
        back().waitFor("大厅", T).waitGone("登录后查看消息", T)
        app.click("发布", exact = true).waitFor("登录后发布需求", T)
        back().waitGone("登录后发布需求", T)
        app.click("我的").waitFor("登录后查看我的", T)

        val me = app.server.member("导航")
        signIn(me)
        app.waitFor("账号与服务", T)
        app.click("发布", exact = true).waitFor("发布需求", T)
        back().waitFor("账号与服务", T)
        // Pairs each entry label with a text its screen shows. Most pairs are identical; the
        // security entry is checked by a different text.
        val entries = listOf("我的需求" to "我的需求", "我的意向" to "我的意向", "收到的意向" to "收到的意向",
            "收到的评论" to "收到的评论", "意见反馈" to "意见反馈", "我的反馈" to "我的反馈", "安全中心" to "登录设备", "设置" to "设置")
        for ((entry, title) in entries) {
            // waitGone comes before waitFor because the title usually equals the entry's own
            // label. That label would still match while the account screen is showing.
            app.click(entry, exact = true).waitGone("账号与服务", T).waitFor(title)
            back().waitFor("账号与服务", T)
        }
        app.click("消息").waitGone("账号与服务", T)
        back().waitFor("大厅", T)
    }

    @Test
    fun foregroundMessageShowsNoticeThatOpensTheChat() {
        val me = app.server.member("前台"); val other = app.server.member("来信人")
        // ProcessLifecycleOwner is static and kept across tests, so it is moved to STARTED here as its
        // dispatcher does when an activity starts.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Only moved when it is below STARTED, so a lifecycle that an earlier test already started
        // is left as it is.
        if (!process.currentState.isAtLeast(Lifecycle.State.STARTED)) process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        try {
            foregroundNotice(me, other)
        } finally {
            // Inside finally, so even a failed wait leaves the static lifecycle stopped for tests
            // that expect the app in the background.
            process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }
    }

    private fun foregroundNotice(me: Member, other: Member) {
        signIn(me)
        app.launch()
        // Calling app.idle(20) inside the condition also measures Compose, which waitUntil's own
        // idling of the main looper does not do.
        waitUntil(T, "socket") { app.idle(20); context.container.realtime.connected.value }
        val convId = app.server.conversation(me, other, app.server.card(me, "一起自习"))
        app.server.say(other, convId, "图书馆见")
        // Both the message and its sender's nickname must appear while the signed-in app is in
        // front.
        app.waitFor("图书馆见", T).waitFor("来信人", T)
        app.click("图书馆见")
        app.waitFor("说点什么…", T).waitFor("图书馆见", T)
    }

    @Test
    fun intentWithConversationIdOpensThatChat() {
        val me = app.server.member("点通知"); val other = app.server.member("发信人")
        val convId = app.server.conversation(me, other, app.server.card(me, "帮取快递"))
        app.server.say(other, convId, "快递到了")
        signIn(me)
        app.launch().click("我的").waitFor("账号与服务", T)
        // Delivered to the running activity through onNewIntent, as a notification tap would be,
        // so the chat must open without a relaunch.
        app.controller.newIntent(Intent(context, MainActivity::class.java).putExtra(RealtimeService.EXTRA_CONVERSATION_ID, convId))
        app.idle().waitFor("说点什么…", T).waitFor("快递到了", T)
    }

    @Test
    fun logoutReturnsToGuestHallAndStopsTheService() {
        val me = app.server.member("退出")
        signIn(me)
        app.launch().click("我的").waitFor("账号与服务", T)
        // nextStartedService removes the oldest recorded start from Robolectric's list, so this
        // checks the first service the signed-in launch started.
        assertEquals(RealtimeService::class.java.name, shadowOf(context).nextStartedService?.component?.className)
        app.click("退出登录").click("退出", exact = true)
        app.waitFor("大厅", T).waitGone("账号与服务", T)
        assertEquals(RealtimeService::class.java.name, shadowOf(context).nextStoppedService?.component?.className)
        assertTrue(!context.container.authStore.isLoggedIn)
        app.click("我的").waitFor("登录后查看我的", T)
    }

    @Test
    fun autoUpdateCheckOffersTheNewerRelease() {
        autoChecked(false)
        // Checks a precondition: the stub must offer 1.0.30. CardDetailTest lowers it to 1.0.29
        // and restores it after each of its tests.
        assertEquals("1.0.30", app.server.latestVersion)
        // The prompt gets up to 12 s to appear; the current-version line must then read 1.0.29.
        app.launch().waitFor("发现新版本 1.0.30", timeoutMs = 12000).waitFor("当前版本：1.0.29", T)
    }
}
