/*
 * Base for model-backed tests. Robolectric starts StoryChatApp with Koin, each test instance owns
 * a ModelServer, and after each test Koin stops and the server shuts down.
 */
package me.quanebex.rikkahub.ai

import me.quanebex.rikkahub.StoryChatApp
import org.junit.After
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Robolectric starts StoryChatApp (and so Koin); each test gets a fresh model server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = StoryChatApp::class)
abstract class AppTest {
    val model = ModelServer()

    inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    @After
    fun stopAppAndServer() {
        stopKoin()
        model.server.shutdown()
    }
}
