package com.pelvotra.app

import android.os.Looper
import android.view.View
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.AndroidKeyStoreStandIn
import stubs.StubServer
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/**
 * Drives the app's Compose screens under Robolectric through their semantics, by the texts a user
 * sees (Compose's ui-test is not served here). Time passes for real, so that the stubs/ server's
 * answers arrive on OkHttp's threads while the main looper is idled.
 */
class AppDriver {
    private companion object { var last: AppDriver? = null }

    val server: StubServer = StubServer.shared()
    private val roots = mutableListOf<ViewRootForTest>()
    lateinit var controller: ActivityController<MainActivity>

    init {
        AndroidKeyStoreStandIn.install()
        // An ungranted POST_NOTIFICATIONS request (AppRoot asks on sign-in) stalls Compose under Robolectric.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // A device runs the manifest's androidx.startup provider (WorkManager, ProcessLifecycleOwner) as the
        // app starts; Robolectric doesn't, and keeps WorkManager's instance from the previous test.
        listOf("sDefaultInstance", "sDelegatedInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.pelvotra.app.androidx-startup")
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // Compose's static main dispatcher keeps "already scheduled" flags for frames and tasks that
        // Robolectric dropped when it reset the looper after the previous test; left set, nothing recomposes.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        listOf("scheduledFrameDispatch", "scheduledTrampolineDispatch").forEach {
            AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(main, false)
        }
    }

    fun launch(intent: android.content.Intent? = null): AppDriver {
        // A previous test's activity left running keeps posting frames that stall this one.
        last?.takeIf { it !== this && it::controller.isInitialized && !it.activity.isDestroyed }
            ?.let { runCatching { it.controller.pause().stop().destroy() } }
        last = this
        controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        controller.setup()
        idle()
        return this
    }

    val activity: MainActivity get() = controller.get()

    /** Runs the main looper for [ms] of fake and real time. */
    fun idle(ms: Long = 50): AppDriver {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // Compose measures (and so composes lazy items) when drawn; nothing draws here.
            roots.filter { (it as View).isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
            Thread.sleep(4)
        } while (System.currentTimeMillis() < end)
        return this
    }

    private fun nodes(): List<SemanticsNode> = roots.filter { (it as View).isAttachedToWindow }
        .flatMap { root -> root.semanticsOwner.let { listOf(it.unmergedRootSemanticsNode) }.flatMap { all(it) } }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun SemanticsNode.labels(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .map(AnnotatedString::text) + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text on screen, dialogs included. */
    fun texts(): List<String> = nodes().flatMap { it.labels() }

    fun has(text: String): Boolean = nodes().any { n -> n.labels().any { it.contains(text) } }

    fun find(text: String, exact: Boolean = false): SemanticsNode? =
        nodes().lastOrNull { n -> n.labels().any { if (exact) it == text else it.contains(text) } }

    /** Waits up to [timeoutMs] for [text] to show, and fails with the screen's texts if it doesn't. */
    fun waitFor(text: String, timeoutMs: Long = 8000): AppDriver {
        val end = System.currentTimeMillis() + timeoutMs
        while (!has(text)) {
            if (System.currentTimeMillis() > end) throw AssertionError("'$text' not shown; screen: ${texts()}")
            idle(30)
        }
        return this
    }

    fun waitGone(text: String, timeoutMs: Long = 8000): AppDriver {
        val end = System.currentTimeMillis() + timeoutMs
        while (has(text)) {
            if (System.currentTimeMillis() > end) throw AssertionError("'$text' still shown; screen: ${texts()}")
            idle(30)
        }
        return this
    }

    /** Clicks the nearest clickable node that holds [text] (the last one drawn, so dialogs first). */
    fun click(text: String, exact: Boolean = false): AppDriver {
        waitFor(text)
        var node: SemanticsNode? = find(text, exact)
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        val action = node?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: throw AssertionError("'$text' is not clickable")
        action()
        idle()
        return this
    }

    /** Types [value] into the [index]th text field on screen (counting from 0, dialogs last). */
    fun type(index: Int, value: String): AppDriver {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val action = fields.getOrNull(index)?.config?.getOrNull(SemanticsActions.SetText)?.action
            ?: throw AssertionError("no text field $index; screen: ${texts()}")
        action(AnnotatedString(value))
        idle()
        return this
    }

    /**
     * Picks [item] from the 更多 menu. An open DropdownMenu's Popup re-posts itself forever, so [idle]'s
     * idleFor never returns while it shows; the looper is run here task by task, bounded.
     */
    fun menu(item: String): AppDriver {
        fun tap(text: String) {
            val end = System.currentTimeMillis() + 8000
            var node = find(text, exact = true)
            while (node == null && System.currentTimeMillis() < end) { stepLooper(); node = find(text, exact = true) }
            while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
            (node ?: throw AssertionError("no $text; screen: ${texts()}")).config[SemanticsActions.OnClick].action!!()
            repeat(20) { stepLooper() }
        }
        tap("更多"); tap(item)
        return this
    }

    private fun stepLooper() {
        val looper = shadowOf(Looper.getMainLooper())
        val stop = android.os.SystemClock.uptimeMillis() + 16
        var n = 0
        while (n++ < 500 && looper.nextScheduledTaskTime.toMillis() in 1..stop) looper.runOneTask()
        val left = stop - android.os.SystemClock.uptimeMillis()
        if (left > 0) org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(left))
        Thread.sleep(4)
    }

    /** Signs in through the login screen, as a user would. */
    fun login(username: String, password: String): AppDriver {
        if (!has("登录")) launch()
        click("我的").click("登录 / 注册")
        type(0, username).type(1, password)
        click("登录", exact = true)
        return idle(300)
    }
}
