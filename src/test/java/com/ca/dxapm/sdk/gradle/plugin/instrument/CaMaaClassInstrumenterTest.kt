/*
 * Runs CaMaaClassInstrumenter on fixture class files with the rules from android.xml and inspects
 * the results. Results are read as an ASM ClassNode for names, descriptors and call owners. They
 * are also defined and invoked in a fresh class loader, so the JVM verifies them, and checked with
 * CheckClassAdapter. Tests cover superclass replacement, method and regex call replacement, stub
 * types, the OkHttp builder and Fragment hooks, their disable flags, and a class whose frames
 * cannot be computed.
 */
package com.ca.dxapm.sdk.gradle.plugin.instrument

import com.ca.dxapm.sdk.gradle.plugin.InstrumentationConfig
import com.ca.dxapm.sdk.gradle.plugin.parser.ReplaceUtil
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.commons.ClassRemapper
import org.objectweb.asm.commons.SimpleRemapper
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.util.CheckClassAdapter

class CaMaaClassInstrumenterTest {

    private val pkg = "com/ca/dxapm/sdk/gradle/plugin/instrument"
    private val reporter = "com/ca/android/integrations/EventReporter"
    private val builder = "okhttp3/OkHttpClient\$Builder"
    private val fragment = "android/support/v4/app/Fragment"
    private val parser = XmlParser().apply { parseXML(File(javaClass.getResource("/android.xml")!!.toURI()).path) }

    private fun bytesOf(name: String) = javaClass.classLoader.getResourceAsStream("$name.class")!!.readBytes()

    private fun instrument(input: ByteArray, disableHttp: Boolean = false, disableUI: Boolean = false) =
            CaMaaClassInstrumenter(InstrumentationConfig(listOf(), false, disableHttp, disableUI), parser).instrument(input)

    private fun node(bytes: ByteArray) = ClassNode().also { ClassReader(bytes).accept(it, 0) }

    private fun names(bytes: ByteArray) = node(bytes).methods.map { it.name }

    /**
     * Lists calls as owner.name in instruction order; single fails unless exactly one method has
     * that name.
     */
    private fun calls(bytes: ByteArray, method: String) = node(bytes).methods.single { it.name == method }
            .instructions.filterIsInstance<MethodInsnNode>().map { "${it.owner}.${it.name}" }

    // Defines the class in a loader of its own, so the JVM verifies it, and calls one method.
    private fun run(bytes: ByteArray, method: String): Any? {
        val cls = object : ClassLoader(javaClass.classLoader) {
            // A null name lets the JVM take it from the bytes. A fresh loader avoids clashing with
            // the parent's already loaded fixture of the same name, while references to other
            // fixtures still resolve through the parent.
            fun define() = defineClass(null, bytes, 0, bytes.size)
        }.define()
        return cls.getMethod(method).invoke(cls.getDeclaredConstructor().newInstance())
    }

    @Test
    fun superClassIsReplacedAndSuperCallsFollow() {
        val out = instrument(bytesOf("$pkg/Child"))
        assertEquals("$pkg/NewBase", node(out).superName)
        // In Child, the super call becomes NewBase.hello and returns "new", and greet becomes
        // NewBase.greet and returns " new greet", giving "new new greet".
        assertEquals("new new greet", run(out, "hello"))
    }

    @Test
    fun callIsReplacedExceptInSkippedClasses() {
        // Hooks.reverse appends "!" instead of reversing, giving "ab!". SkipCaller is named in
        // skipFiles, so the real reverse gives "ba".
        assertEquals("ab!", run(instrument(bytesOf("$pkg/Caller")), "run"))
        assertEquals("ba", run(instrument(bytesOf("$pkg/SkipCaller")), "run"))
    }

    @Test
    fun ownerPatternAppliesOnlyUnderTheMatcher() {
        assertTrue("$pkg/NewBase.greet" in calls(instrument(bytesOf("$pkg/Child")), "hello"))
        // Plain extends Object rather than OldBase, so the matcher fails and greet keeps its
        // FixturesKt owner.
        assertEquals(listOf("$pkg/FixturesKt.greet"), calls(instrument(bytesOf("$pkg/Plain")), "hello"))
    }

    @Test
    fun stubTypesBecomeTheRealClasses() {
        val real = "org/xwalk/core/internal/XWalkViewInternal"
        val use = node(instrument(bytesOf("com/ca/android/app/StubUser"))).methods.single { it.name == "use" }
        assertEquals("(L$real;)V", use.desc)
        assertTrue(use.instructions.filterIsInstance<MethodInsnNode>().any { it.owner == real && it.name == "load" })
        // with no owner, the descriptor is still rewritten
        assertEquals("(L$real;)V", ReplaceUtil.processSpecialReplacement(parser.getSpecialReplacementList(), null,
                "(Lcom/ca/android/integrations/crosswalk/IStub_XWalkViewInternal;)V")?.desc)
    }

    @Test
    fun unmatchedInterfaceCallsStillRun() {
        // The list add is an interface call no rule matches; returning 1 shows it still runs after
        // instrumentation.
        assertEquals(1, run(instrument(bytesOf("$pkg/ListUser")), "count"))
    }

    @Test
    fun classThatCannotBeFramedComesBackUnchanged() {
        // Chooser's frames need the common super class of two types that no loader has
        val cw = ClassWriter(0)
        // Renaming OldBase and Plain to names no loader can find leaves the common super class for
        // Chooser's frames unresolvable. instrument must then return its input byte for byte.
        val missing = SimpleRemapper(mapOf("$pkg/OldBase" to "missing/A", "$pkg/Plain" to "missing/B"))
        ClassReader(bytesOf("$pkg/Chooser")).accept(ClassRemapper(cw, missing), 0)
        val input = cw.toByteArray()
        assertArrayEquals(input, instrument(input))
    }

    @Test
    fun okHttpBuildAndFragmentLifecycleReportToTheSdk() {
        val okhttp = instrument(bytesOf(builder))
        // The Builder's own build is kept as org_build, and a new build reports first and then
        // delegates to it.
        assertTrue("org_build" in names(okhttp))
        assertEquals(listOf("$reporter.reportHttpClientBuild", "$builder.org_build"), calls(okhttp, "build"))

        // another class's build() returning a client is not the Builder's and keeps its name
        assertEquals(listOf("<init>", "build"), names(instrument(bytesOf("$pkg/ClientFactory"))))

        val ui = instrument(bytesOf(fragment))
        assertTrue(names(ui).containsAll(listOf("org_onResume", "org_onPause")))
        assertEquals(listOf("$fragment.org_onResume", "$reporter.reportFragmentResume"), calls(ui, "onResume"))
        assertEquals(listOf("$fragment.org_onPause", "$reporter.reportFragmentPause"), calls(ui, "onPause"))

        for (out in listOf(okhttp, ui)) {
            val errors = StringWriter()
            // With dump off, verify writes only errors, so empty output means the generated
            // methods pass ASM's analysis against the test class loader.
            CheckClassAdapter.verify(ClassReader(out), javaClass.classLoader, false, PrintWriter(errors))
            assertEquals("", errors.toString())
        }
    }

    @Test
    fun disableHttpAndDisableUiLeaveTheClassesAlone() {
        for (name in listOf(builder, fragment)) {
            // Equal method lists show that no org_ methods were added when both flags are on.
            assertEquals(names(bytesOf(name)), names(instrument(bytesOf(name), disableHttp = true, disableUI = true)))
        }
    }
}
