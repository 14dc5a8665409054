package ru.lorromex.client

import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The README's start command: the app as Android starts it, its texts printed and its screen drawn. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val compose = AppComposeRule()

    @Test
    fun showsTheSignInScreenThenTheDemo() {
        val scenario = startApp()
        compose.waitText("Войти в демо-режиме")
        val texts = compose.texts()
        texts.forEach(::println)
        assertTrue("Войти" in texts)
        scenario.onActivity { it.screenshot(System.getProperty("lorromex.shot", "target/screen.png")) }
        compose.click("Войти в демо-режиме")
        compose.waitText("Здравствуйте, Александр")
    }
}
