/*
 * Parses test resource android.xml and checks the four rule lists XmlParser exposes. These are one
 * class rule, one method rule with its skip file, one regex rule with two patterns and a matcher,
 * and seven special stub rules. A missing file makes parseXML return false and leaves every list
 * empty.
 */
package com.ca.dxapm.sdk.gradle.plugin.parser

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class XmlParserTest {

    private val pkg = "com/ca/dxapm/sdk/gradle/plugin/instrument"

    @Test
    fun rulesFileFillsTheListsTheVisitorReads() {
        val parser = XmlParser()
        assertTrue(parser.parseXML(File(javaClass.getResource("/android.xml")!!.toURI()).path))

        val classRule = parser.getClassReplacementList().single()
        assertEquals("$pkg/OldBase" to "$pkg/NewBase", classRule.replaceFrom to classRule.replaceTo)

        val method = parser.getMethodReplacementList().single()
        // The fields are compared as one list so a mismatch shows them all; methodTo holds the
        // call kind invoke-static.
        assertEquals(listOf("java/lang/StringBuilder", "reverse", "()Ljava/lang/StringBuilder;", "$pkg/Hooks", "reverse",
                "(Ljava/lang/StringBuilder;)Ljava/lang/StringBuilder;", "invoke-static", "SkipCaller"),
                listOf(method.ownerFrom, method.replaceFrom, method.descFrom, method.ownerTo, method.replaceTo,
                        method.descTo, method.methodTo, method.skipFiles))

        val regex = parser.getRegExReplacementList().single()
        // Each pattern pairs a call kind with an owner, separated by a comma. The matcher names
        // the superclass under which they apply.
        assertEquals(listOf("invoke-special,$pkg/OldBase", "invoke-static,$pkg/FixturesKt"), regex.patterns)
        assertEquals("$pkg/NewBase" to "$pkg/OldBase", regex.ownerTo to regex.matcher)

        // the built-in stub rules, without MAAStub whose class field is empty
        val special = parser.getSpecialReplacementList()
        assertEquals(7, special.size)
        assertFalse(special.any { it.replaceFrom!!.endsWith("MAAStub") })
        val view = special.single { it.replaceFrom == "com/ca/android/integrations/crosswalk/IStub_XWalkViewInternal" }
        assertEquals("org/xwalk/core/internal/XWalkViewInternal", view.replaceTo)
        // A special rule's only pattern is its own source type, so both descriptors and call
        // owners naming it are rewritten.
        assertEquals(listOf(view.replaceFrom), view.patterns)
    }

    @Test
    fun missingFileGivesFalseAndEmptyLists() {
        val parser = XmlParser()
        // Failure is reported through the return value rather than an exception.
        assertFalse(parser.parseXML(File("no/such/android.xml").path))
        assertTrue(parser.getClassReplacementList().isEmpty() && parser.getMethodReplacementList().isEmpty()
                && parser.getRegExReplacementList().isEmpty() && parser.getSpecialReplacementList().isEmpty())
    }
}
