/*
 * Checks MyPlugin.apply and its logger file by handing the plugin reflection-proxy Projects whose
 * unset getters return null. One test expects apply to fail when the extension lookup yields
 * nothing. Another builds an AppExtension without running its constructor and expects one
 * registered transform plus the logger file. The last checks that Logger.debug appends to that
 * file.
 */
package com.ca.dxapm.sdk.gradle.plugin

import com.android.build.gradle.AppExtension
import com.android.build.gradle.BaseExtension
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger
import java.io.File
import org.gradle.api.Project
import org.gradle.api.plugins.ExtensionContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import sun.misc.Unsafe

// Gradle 4.x's ProjectBuilder does not start on JDK 17, so these hand the plugin a test-side Project.
class MyPluginTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun applyNeedsAnAndroidAppProject() {
        // The ExtensionContainer proxy answers findByName with null, which apply rejects.
        val project = fake<Project>("getLogger" to fake<org.gradle.api.logging.Logger>(), "getExtensions" to fake<ExtensionContainer>())
        try {
            MyPlugin().apply(project)
            fail()
        } catch (e: Exception) {
            assertTrue(e.message!!.endsWith("plugin may only be applied to Android app projects"))
        }
    }

    @Test
    fun applyWithoutTheRulesFileStillRegistersTheTransform() {
        // AppExtension's constructor needs a whole Android build, so it is made without it
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        // allocateInstance runs no constructor, so every field starts null and the two transform
        // lists are set to empty lists before apply registers into them.
        val android = unsafe.allocateInstance(AppExtension::class.java) as AppExtension
        for (name in listOf("transforms", "transformDependencies")) {
            BaseExtension::class.java.getDeclaredField(name).apply { isAccessible = true }.set(android, ArrayList<Any>())
        }
        MyPlugin().apply(fake<Project>("getLogger" to fake<org.gradle.api.logging.Logger>(), "getRootDir" to tmp.root,
                "getExtensions" to fake<ExtensionContainer>("findByName" to android)))
        assertEquals(1, android.transforms.size)
        // tmp.root has no rules file, yet the transform is registered and the logger file is still
        // created.
        assertTrue(File(tmp.root, "cadxapmsdk/logger.txt").exists())
    }

    @Test
    fun debugLinesAppendToTheLoggerFile() {
        tmp.newFolder("cadxapmsdk")
        MyPlugin().createLoggerFile(fake<Project>("getRootDir" to tmp.root))
        Logger.debug("one")
        Logger.debug("two")
        // The expected text shows each debug call appends one line ending in a newline, in call
        // order.
        assertEquals("one\ntwo\n", File(tmp.root, "cadxapmsdk/logger.txt").readText())
    }
}
