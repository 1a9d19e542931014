/*
 * Drives the app through sign-in, quick login, registration, onboarding and password reset, and
 * checks AuthViewModel's validation and AuthStore's saved accounts directly. The UI tests chain
 * AppDriver calls. They use `app.server` to seed users, to read the captcha answer and to shift
 * the server clock, and they read the resulting session from the app's AuthStore. Each test builds
 * its own name from `uniqueName`, so accounts made by earlier tests do not collide. Every UI test
 * must call `app.launch()`, directly or through `openLogin`, before `authStore` or `app.activity`
 * is touched.
 */
package com.pelvotra.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.pelvotra.app.data.AuthResponse
import com.pelvotra.app.data.AuthStore
import com.pelvotra.app.data.User
import com.pelvotra.app.ui.auth.AuthViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * `app` is initialised before the `init` block below runs, so any callback it installs is
     * already in place when that block reads it.
     */
    private val app = AppDriver()
    /**
     * Every Compose root created while the test runs is recorded here. The captcha's slider can
     * live in a root other than the activity's, so `solveCaptcha` has to search them all.
     */
    private val roots = mutableListOf<ViewRootForTest>()

    init {
        // Keeps the callback that was already set and calls it first, so hooking in here does not
        // cut that callback out.
        val driverCallback = ViewRootForTest.onViewCreatedCallback
        ViewRootForTest.onViewCreatedCallback = { driverCallback?.invoke(it); roots += it }
    }

    /**
     * `1_000_000_00` is 100,000,000, so the suffix has at most eight digits. For example, a
     * nanoTime of 123456789012 gives "t56789012".
     */
    private fun uniqueName() = "t" + System.nanoTime() % 1_000_000_00
    /**
     * This goes through `app.activity`, so it can only be read after the app has been launched.
     */
    private val authStore get() = (app.activity.application as PelvotraApplication).container.authStore

    private fun openLogin() = app.launch().click("我的").click("登录 / 注册").waitFor("忘记密码？")

    private fun logoutThroughMe() {
        // `exact = true` makes the confirm button 退出 match on its own, rather than inside the 退出登录
        // item that was just clicked.
        app.click("我的").click("退出登录").click("退出", exact = true).waitFor("登录 / 注册")
        app.click("登录 / 注册").waitFor("忘记密码？")
    }

    /** Drags the captcha's slider onto the server's answer, as a finger would, and lets go. */
    private fun solveCaptcha() {
        app.waitFor("向右拖动", 15000)
        val answer = app.server.captchaAnswer()!!
        // Takes the most recently created root that is still attached and holds the slider. This
        // skips roots from dialogs that have already been closed.
        val root = roots.last { (it as View).isAttachedToWindow && nodeIn(it, "拖动滑块") != null }
        val view = root as View
        val knob = nodeIn(root, "拖动滑块")!!.boundsInRoot
        val image = nodeIn(root, "验证背景")!!.boundsInRoot
        // The knob's 44 dp width in pixels. For example, it is 132 px at density 3.
        val knobPx = 44 * view.resources.displayMetrics.density
        val slop = ViewConfiguration.get(view.context).scaledTouchSlop
        // The knob moves by the drag beyond the touch slop; its travel maps onto 320 - 48.
        val travel = answer / 272f * (image.width - knobPx)
        val x0 = knob.center.x
        val y = knob.center.y
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, t: Long) {
            val ev = MotionEvent.obtain(down, down + t, action, x, y, 0)
            view.dispatchTouchEvent(ev)
            ev.recycle()
            // Lets the UI process each event before the next one, so the drag arrives as separate
            // moves.
            app.idle(20)
        }
        send(MotionEvent.ACTION_DOWN, x0, 0)
        // Every move starts past the touch slop, so the knob's offset is exactly `travel * i /
        // 10`. There are ten steps, 16 ms apart.
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, x0 + slop + travel * i / 10, 16L * i)
        // The release lands on the final position at 176 ms, after the last move at 160 ms.
        send(MotionEvent.ACTION_UP, x0 + slop + travel, 176)
    }

    /**
     * Walks the unmerged semantics tree depth-first and returns the first node that has
     * `description` as one whole entry of its content descriptions. A mere substring of an entry
     * does not match.
     */
    private fun nodeIn(root: ViewRootForTest, description: String): SemanticsNode? {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return all(root.semanticsOwner.unmergedRootSemanticsNode)
            .firstOrNull { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
    }

    private fun clickableOf(text: String): SemanticsNode {
        var node = app.find(text, exact = true)
        // The text node itself may carry no click action, so the search climbs to the nearest
        // ancestor that has one. The `!!` fails the test if no ancestor does.
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        return node!!
    }

    /** Opens the captcha by 发送验证码, solves it and returns the development code shown. */
    private fun receiveCode(): String {
        app.click("发送验证码").waitFor("请完成验证")
        solveCaptcha()
        app.waitGone("请完成验证").waitFor("开发环境验证码：")
        // Returns only the digits after the label. For example, "开发环境验证码：123456" gives "123456".
        return app.texts().first { it.startsWith("开发环境验证码：") }.removePrefix("开发环境验证码：")
    }

    /**
     * Covers the empty-field and wrong-password errors, a successful login, quick login from the
     * saved entry after logout, and removal of that entry.
     */
    @Test
    fun loginAndQuickLogin() {
        val name = uniqueName()
        app.server.registerUser(name, "Passw0rd1", "快登$name")
        openLogin()
        app.click("登录", exact = true).waitFor("请输入用户名和密码")
        app.type(0, name).type(1, "Wrong0pass").click("登录", exact = true).waitFor("用户名或密码错误")
        app.type(1, "Passw0rd1").click("登录", exact = true).waitFor("大厅").waitGone("忘记密码？")
        assertEquals(name, authStore.session.value?.username)

        logoutThroughMe()
        assertFalse(authStore.isLoggedIn)
        // The saved account appears as "@name". Clicking it must sign in without typing a
        // password.
        app.waitFor("快捷登录").click("@$name").waitGone("忘记密码？")
        assertTrue(authStore.isLoggedIn)

        logoutThroughMe()
        app.waitFor("@$name").click("移除").waitGone("@$name")
        assertTrue(authStore.savedAccounts().none { it.username == name })
    }

    /**
     * Registers through the UI, including a rejected wrong code. It then completes onboarding with
     * an avatar, a nickname and three scenes, and checks the server's profile.
     */
    @Test
    fun registerThenOnboarding() {
        val name = uniqueName()
        openLogin().click("还没有账号？注册").waitFor("设置账号")
        app.type(0, name).type(1, "Passw0rd1").type(2, "Passw0rd1").click("下一步").waitFor("绑定学校邮箱")
        app.type(0, name)
        val code = receiveCode()
        // Shifts each digit by one, wrapping 9 to 0, so the code differs in every position. For
        // example, "093125" becomes "104236".
        val wrong = code.map { '0' + ((it - '0' + 1) % 10) }.joinToString("")
        app.type(1, wrong).click("完成注册").waitFor("验证码错误或已过期")
        app.type(1, code).click("完成注册").waitFor("先认识一下你")

        // Writes the first four bytes of the PNG signature, which is enough for a file that is
        // picked as an image.
        val picture = File.createTempFile("avatar", ".png").apply { writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())) }
        app.click("选填")
        // Clicking 选填 must have started a GET_CONTENT picker for a result. The test answers it
        // with the temp file's URI.
        val picker = shadowOf(app.activity).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        app.type(0, "新同学").click("自习").click("运动").click("饭搭子").idle(500)
        // Once three scenes are chosen, the fourth scene's clickable node carries Disabled.
        assertTrue("a fourth scene stays closed", clickableOf("拼车").config.contains(SemanticsProperties.Disabled))
        app.click("进入狮山见").waitFor("大厅").waitGone("先认识一下你")
        // Finishing onboarding must clear the `justRegistered` flag set at registration.
        assertFalse(authStore.session.value!!.justRegistered)

        val token = app.server.login(name, "Passw0rd1").second
        val profile = app.server.http(token, "GET", "api/v1/me/profile").second
        // The scenes must reach the server in the order they were clicked.
        assertTrue(profile, "\"nickname\":\"新同学\"" in profile && "[\"study\",\"sport\",\"meal\"]" in profile)
        assertFalse(profile, "\"avatarKey\":null" in profile)
    }

    /**
     * Resets the password through the e-mail code, then checks that the old password is refused
     * and the new one works.
     */
    @Test
    fun resetPasswordThenLogin() {
        val name = uniqueName()
        app.server.registerUser(name, "OldPass123", "重置$name")
        openLogin().click("忘记密码？").waitFor("用注册时的学校邮箱验证身份")
        app.type(0, name.lowercase())
        app.server.advanceClock(61) // past the resend wait of the code sent when the member registered
        // The `finally` moves the clock back by the same 61 seconds even if solving the captcha
        // fails.
        val code = try { receiveCode() } finally { app.server.advanceClock(-61) }
        app.type(1, code).type(2, "NewPass456").type(3, "NewPass456").click("重置密码", exact = true).waitFor("还没有账号？注册")
        app.type(0, name).type(1, "OldPass123").click("登录", exact = true).waitFor("用户名或密码错误")
        app.type(1, "NewPass456").click("登录", exact = true).waitGone("忘记密码？")
        assertTrue(authStore.isLoggedIn)
    }

    /**
     * Calls AuthViewModel directly. The error is read right after each call with a no-op callback,
     * so these checks happen before anything is sent.
     */
    @Test
    fun resetRulesAreCheckedInOrderBeforeAnyRequest() {
        app.launch()
        val model = AuthViewModel((app.activity.application as PelvotraApplication).container.repository, authStore)
        fun error(email: String, code: String, pass: String, confirm: String): String? {
            model.clearError()
            model.resetPassword(email, code, pass, confirm) {}
            return model.state.value.error
        }
        // A blank e-mail is reported first, even though every other field is invalid too.
        assertEquals("请输入学校邮箱", error(" ", "12a456", "x", "y"))
        assertEquals("验证码为 6 位数字", error("a@b", "12345", "x", "y"))
        // The code is checked before the password, since the passwords here are valid and match.
        assertEquals("验证码为 6 位数字", error("a@b", "12a456", "abc12345", "abc12345"))
        // " 123456 " passes the code check, so the code is trimmed before it is counted. The
        // failure then comes from a password with no digit.
        assertEquals("密码需为 8–32 位，且包含字母和数字", error("a@b", " 123456 ", "abcdefgh", "abcdefgh"))
        assertEquals("密码需为 8–32 位，且包含字母和数字", error("a@b", "123456", "abc1234", "abc1234"))
        // "a1" plus 31 letters is 33 characters, one over the limit of 32.
        assertEquals("密码需为 8–32 位，且包含字母和数字", error("a@b", "123456", "a1" + "x".repeat(31), "a1" + "x".repeat(31)))
        // The mismatch of the two passwords is reported only after every other rule passes.
        assertEquals("两次输入的密码不一致", error("a@b", "123456", "abc12345", "abc12346"))
        model.login(" ", "pw") {}
        assertEquals("请输入用户名和密码", model.state.value.error)
    }

    /**
     * Exercises AuthStore without the UI: it keeps the five newest accounts, replaces an entry
     * with the same name ignoring case, keeps the accounts across `clear()` and a new instance,
     * and removes entries by name.
     */
    @Test
    fun savedAccountsKeepFiveNewestReplaceSameNameAndSurviveLogout() {
        val store = AuthStore(RuntimeEnvironment.getApplication())
        fun login(name: String, pass: String, nick: String? = null) =
            store.save(AuthResponse(token = "tok-$name", user = User(id = 7, username = name, nickname = nick)), false, name, pass)
        (1..6).forEach { login("user$it", "pw$it") }
        // Six logins leave five entries, newest first. user1, the oldest, is dropped.
        assertEquals(listOf("user6", "user5", "user4", "user3", "user2"), store.savedAccounts().map { it.username })
        login("USER3", "changed9", "三号")
        val accounts = store.savedAccounts()
        // "USER3" replaces "user3" even though the case differs, and moves to the front.
        assertEquals(listOf("USER3", "user6", "user5", "user4", "user2"), accounts.map { it.username })
        assertEquals("changed9" to "三号", accounts[0].password to accounts[0].nickname)
        store.save(AuthResponse(token = "tok-x", user = User(id = 8, username = "other")), true, "other", "")
        assertEquals(5, store.savedAccounts().size)
        assertTrue(store.session.value!!.justRegistered)
        // A response without a token leaves the stored token from the previous save unchanged.
        store.save(AuthResponse(token = null), false, "nobody", "pw")
        assertEquals("tok-x", store.token)
        store.clear()
        assertNull(store.session.value)
        // A fresh AuthStore on the same application still sees five accounts, so the list is
        // persisted and `clear()` does not touch it.
        assertEquals(5, AuthStore(RuntimeEnvironment.getApplication()).savedAccounts().size)
        // "user3" removes the entry stored as "USER3", so removal also ignores case.
        store.removeSavedAccount("user3")
        assertEquals(listOf("user6", "user5", "user4", "user2"), store.savedAccounts().map { it.username })
    }
}
