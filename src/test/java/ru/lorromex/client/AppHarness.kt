/*
 * What the tests share: the stand-in server on the port the build's settings point the app at
 * (one server a run, so every test class runs in the same sandbox: @GraphicsMode(NATIVE)),
 * WorkManager set up with androidx.work's test helper, MainActivity started as Android starts it,
 * and finding, clicking and printing what the screen shows.
 */
package ru.lorromex.client

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import ru.lorromex.standin.StandInServer

object StandIn {
    val server: StandInServer by lazy { allowPatch(); StandInServer(System.getProperty("lorromex.port", "18088").toInt()).start() }
}

val context: Context get() = ApplicationProvider.getApplicationContext()

/** Android's view-model factory keeps the first test's Application; each start forgets it. */
internal fun forgetViewModelFactory() =
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)

private val launched = mutableListOf<ActivityScenario<MainActivity>>()

/** MainActivity as Android starts it, with the launch intent if one is given. */
fun launchApp(intent: Intent? = null): ActivityScenario<MainActivity> =
    (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent))
        .also { launched += it }

/** The customer's own state model, as the activity holds it. */
fun ActivityScenario<MainActivity>.customer(): CustomerState {
    lateinit var vm: CustomerState
    onActivity { vm = ViewModelProvider(it)[CustomerState::class.java] }
    return vm
}

/**
 * The app sends PATCH (saveVin), as Android's HttpURLConnection lets it; the JDK's one, which the
 * app gets under Robolectric, refuses it. Its list of methods lets PATCH in, in place of TRACE,
 * once for the whole run, as the stand-in starts.
 */
private fun allowPatch() {
    val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
    val field = java.net.HttpURLConnection::class.java.getDeclaredField("methods")
    @Suppress("UNCHECKED_CAST")
    val methods = unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field)) as Array<String>
    if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
}

fun startApp(): ActivityScenario<MainActivity> {
    StandIn.server
    forgetViewModelFactory()
    WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    return launchApp()
}

/**
 * The compose rule of the app's tests. At each test's end it closes the activities the test
 * started and runs what is left on the main looper: one left running would go on polling into the
 * next test, and a dispatch that Robolectric drops between tests leaves Compose's global snapshot
 * unapplied, so Compose there would never get idle.
 */
class AppComposeRule(private val rule: ComposeTestRule = createEmptyComposeRule()) : ComposeTestRule by rule {
    override fun apply(base: Statement, description: Description): Statement = rule.apply(object : Statement() {
        override fun evaluate() = try {
            base.evaluate()
        } finally {
            launched.onEach { runCatching { it.close() } }.clear()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }, description)
}

fun ComposeTestRule.waitText(text: String, timeout: Long = 15_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.click(text: String) {
    waitText(text)
    onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

fun ComposeTestRule.type(label: String, value: String) {
    onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].apply { runCatching { performScrollTo() } }.performTextInput(value)
}

fun ComposeTestRule.signUp(phone: String, password: String = "долгий пароль 1") {
    click("Зарегистрироваться")
    type("Как к вам обращаться", "Иван")
    type("Номер телефона", phone)
    type("Пароль", password)
    type("Повторите пароль", password)
    click("Создать аккаунт")
    waitText("Здравствуйте, Иван")
}

/** Every text on the screen, in drawing order. */
fun ComposeTestRule.texts(): List<String> {
    fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
    return onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::all)
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
}

fun MainActivity.screenshot(path: String) {
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
