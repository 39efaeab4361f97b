/*
 * Boots the app under Robolectric and checks two things: that the Koin graph resolves every
 * registered definition, and that the database opens at version 32 as a real file. stopKoin after
 * each test lets the next one start a fresh graph.
 */
package me.quanebex.rikkahub

import java.io.File
import me.quanebex.rikkahub.data.db.AppDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.annotation.KoinInternalApi
import kotlin.uuid.Uuid
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Robolectric runs the manifest's Application, whose Koin graph and database come up. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @After
    fun tearDown() = stopKoin()

    @OptIn(KoinInternalApi::class)
    @Test
    fun appStartsWithEveryDefinitionAndADatabaseAtVersion32() {
        assertTrue(RuntimeEnvironment.getApplication() is StoryChatApp)
        val koin = GlobalContext.get()
        // distinct collapses instances that share one bean definition, so each definition is
        // resolved exactly once.
        val definitions = koin.instanceRegistry.instances.values.map { it.beanDefinition }.distinct()
        // Requires more than 20 definitions, so an empty or barely filled registry cannot pass the
        // resolution loop by doing nothing.
        assertTrue(definitions.size > 20)
        // The chat page's view model takes its conversation id; the others ignore the parameter.
        definitions.forEach { koin.get<Any>(it.primaryType, it.qualifier) { parametersOf(Uuid.random().toString()) } }

        val database = koin.get<AppDatabase>()
        val db = database.openHelper.writableDatabase
        assertEquals(32, db.version)
        assertTrue(File(db.path!!).isFile)
        database.close()
    }
}
