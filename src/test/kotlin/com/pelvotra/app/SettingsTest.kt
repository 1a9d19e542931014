/*
 * Drives Settings, the security center and account deletion through AppDriver against the stub
 * server, then checks UnreadStore's counting rules directly against the auth store. The UI tests
 * sign in a fresh member, open a Me sub-screen and confirm each outcome on screen. They also
 * confirm it on the server, in WorkManager or through the shadow application. Each test starts
 * with the stub reporting 1.0.29 and restores 1.0.30 afterwards; checkUpdate switches the version
 * itself.
 */
package com.pelvotra.app

import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.pelvotra.app.data.AuthResponse
import com.pelvotra.app.data.NotificationPrefs
import com.pelvotra.app.data.RealtimeService
import com.pelvotra.app.data.UnreadStore
import com.pelvotra.app.data.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Settings, devices and account deletion from MainActivity, then the unread-count rules. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = AppDriver()
    private val server get() = app.server
    private val context get() = (RuntimeEnvironment.getApplication() as PelvotraApplication)

    private fun member(): Pair<String, Long> {
        val name = "t" + System.nanoTime() % 1_000_000_00
        // Returns the user name and the new id; the token is not kept.
        return name to server.registerUser(name, "Pass2025x", "设置用户").first
    }

    private fun signIn(name: String) = app.launch().login(name, "Pass2025x").click("我的").waitFor("退出登录")

    private fun AppDriver.waitUntil(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!what()) { assertTrue("timed out; screen: ${texts()}", System.currentTimeMillis() < end); idle(30) }
    }

    /** Back to a guest: the app restarts at the hall and Me asks to sign in. */
    private fun guest(gone: String) {
        // Waits for the given text to go, then confirms that the Me tab shows the signed-out
        // prompt.
        app.waitGone(gone).click("我的").waitFor("登录后查看我的")
    }

    /**
     * Lists the states of every job under this unique work name; the tests wait for ENQUEUED to
     * appear or go.
     */
    private fun periodicWork() = WorkManager.getInstance(context)
        .getWorkInfosForUniqueWork("pelvotra_notification_fallback").get().map { it.state }

    @Before fun quiet() { server.latestVersion = "1.0.29" }
    @After fun reset() { server.latestVersion = "1.0.30" }

    @Test
    fun notificationSwitchStopsAndStartsBackgroundWork() {
        signIn(member().first).click("设置", exact = true).waitFor("后台消息通知")
        app.waitUntil { periodicWork().contains(WorkInfo.State.ENQUEUED) }
        val shadow = shadowOf(context)
        // Drains the services started so far, so the next check sees only the one the switch
        // starts.
        while (shadow.nextStartedService != null) Unit
        app.click("后台消息通知")
        assertFalse(NotificationPrefs.enabled(context))
        // Turning the switch off stores it as disabled, stops RealtimeService and removes the
        // enqueued periodic work.
        assertEquals(RealtimeService::class.java.name, shadow.nextStoppedService?.component?.className)
        app.waitUntil { WorkInfo.State.ENQUEUED !in periodicWork() }
        app.click("后台消息通知")
        assertTrue(NotificationPrefs.enabled(context))
        assertEquals(RealtimeService::class.java.name, shadow.nextStartedService?.component?.className)
        app.waitUntil { periodicWork().contains(WorkInfo.State.ENQUEUED) }
    }

    @Test
    fun checkUpdateSaysLatestOrFailedOrDownloadsAndInstalls() {
        signIn(member().first).click("设置", exact = true).click("检查更新").waitFor("已经是最新版本")
        app.click("知道了", exact = true).waitGone("已经是最新版本")
        // An empty version from the stub makes the check fail with a retry message.
        server.latestVersion = ""
        app.click("检查更新").waitFor("检查更新失败，请稍后重试").click("知道了", exact = true).waitGone("检查更新失败")
        server.latestVersion = "1.0.30"
        // Lets the shadow package manager allow package installs, so the flow goes on to download
        // and install.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        app.click("检查更新").waitFor("发现新版本 1.0.30").click("立即更新").waitFor("下载完成，点击「安装」继续。")
        app.click("安装", exact = true)
        // Takes started activities in order until the one with the package-archive type, which is
        // the install request.
        val install = generateSequence { shadowOf(app.activity).nextStartedActivity }
            .firstOrNull { it.type == "application/vnd.android.package-archive" }
        assertEquals(Intent.ACTION_VIEW, install?.action)
        assertTrue(install!!.data.toString().endsWith("pelvotra-1.0.30.apk"))
        val apk = java.io.File(context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "pelvotra-1.0.30.apk").readBytes()
        // The downloaded file must start with PK, the signature of a zip archive, which an APK is.
        assertTrue("a zip came down", apk.size > 4 && apk[0] == 'P'.code.toByte() && apk[1] == 'K'.code.toByte())
    }

    @Test
    fun devicesRevokeOtherThenAll() {
        val (name, _) = member()
        signIn(name)
        // A second login on the server creates another session, which the device list shows as
        // stub-test.
        val other = server.login(name, "Pass2025x").second
        app.click("安全中心").waitFor("当前设备").waitFor("设备 stub-test")
        app.click("下线", exact = true).waitFor("下线该设备？").click("下线", exact = true)
        app.waitGone("设备 stub-test")
        // The revoked session's token now gets 401.
        assertEquals(401, server.http(other, "GET", "api/v1/me").first)
        // The stub's registration left a third session; sign it out too, so that the list ends.
        app.click("下线", exact = true).waitFor("下线该设备？").click("下线", exact = true)
        // Signing out of all devices also ends this one, so the app falls back to the guest view.
        app.click("退出所有设备").click("全部退出")
        guest("当前设备")
    }

    @Test
    fun deleteAccountNeedsTheRightPassword() {
        val (name, _) = member()
        signIn(name).click("设置", exact = true).click("注销账号").waitFor("输入「注销」确认")
        // The confirm word goes in field 0 and the password in field 1; a wrong password keeps the
        // dialog open with an error.
        app.type(0, "注销").type(1, "wrong-pass").click("注销账号", exact = true).waitFor("密码错误，请重新输入")
        app.type(1, "Pass2025x").click("注销账号", exact = true)
        guest("输入「注销」确认")
        // After deletion, the same credentials must no longer log in.
        assertNotEquals(200, server.http(null, "POST", "api/v1/auth/login",
            mapOf("username" to name, "password" to "Pass2025x")).first)
    }

    @Test
    fun unreadCountsOnlyNewerIdsPerUser() {
        val store = context.container.authStore
        fun signInAs(id: Long) = store.save(AuthResponse(token = "tok$id", user = User(id = id, nickname = "u$id")))
        signInAs(9_000_001)
        // A repeated id counts once, so interests 10, 10 and 11 make 2, and comment 5 makes 1.
        UnreadStore.onInterest(10); UnreadStore.onInterest(10); UnreadStore.onInterest(11); UnreadStore.onComment(5)
        assertEquals(2, UnreadStore.counts.value.interests)
        assertEquals(1, UnreadStore.counts.value.comments)
        UnreadStore.markInterestsSeen(10)
        // Marking 10 as seen leaves only 11.
        assertEquals("only ids above the last seen stay unread", 1, UnreadStore.counts.value.interests)
        UnreadStore.onInterest(9)
        assertEquals("an id at or below the last seen is not unread", 1, UnreadStore.counts.value.interests)
        signInAs(9_000_002)
        // Counts are kept per user, so another user starts at 0.
        app.waitUntil { UnreadStore.counts.value.interests == 0 }
        UnreadStore.onComment(5)
        store.clear()
        // Signing out clears the counts shown.
        app.waitUntil { UnreadStore.counts.value.comments == 0 }
        signInAs(9_000_001)
        // Signing user 1 back in restores that user's own counts, interest 11 and comment 5, while
        // user 2's comment does not carry over.
        app.waitUntil { UnreadStore.counts.value.interests == 1 && UnreadStore.counts.value.comments == 1 }
    }
}
