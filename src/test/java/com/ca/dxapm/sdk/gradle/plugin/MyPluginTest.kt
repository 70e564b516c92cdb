package com.ca.dxapm.sdk.gradle.plugin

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

// Gradle 4.x's ProjectBuilder does not start on JDK 17, so these hand the plugin a test-side Project.
class MyPluginTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun applyNeedsAnAndroidAppProject() {
        val project = fake<Project>("getLogger" to fake<org.gradle.api.logging.Logger>(), "getExtensions" to fake<ExtensionContainer>())
        try {
            MyPlugin().apply(project)
            fail()
        } catch (e: Exception) {
            assertTrue(e.message!!.endsWith("plugin may only be applied to Android app projects"))
        }
    }

    @Test
    fun debugLinesAppendToTheLoggerFile() {
        tmp.newFolder("cadxapmsdk")
        MyPlugin().createLoggerFile(fake<Project>("getRootDir" to tmp.root))
        Logger.debug("one")
        Logger.debug("two")
        assertEquals("one\ntwo\n", File(tmp.root, "cadxapmsdk/logger.txt").readText())
    }
}
