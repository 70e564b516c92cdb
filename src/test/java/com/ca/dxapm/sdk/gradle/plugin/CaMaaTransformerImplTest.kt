package com.ca.dxapm.sdk.gradle.plugin

import com.android.build.api.transform.Context
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.ca.dxapm.sdk.gradle.plugin.extension.CAExtension
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CaMaaTransformerImplTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val pkg = "com/ca/dxapm/sdk/gradle/plugin/instrument"
    /**
     * The rules in android.xml are the ones the instrument fixtures are written against.
     */
    private val parser = XmlParser().apply { parseXML(File(javaClass.getResource("/android.xml")!!.toURI()).path) }
    /**
     * The original class bytes are kept so outputs can be compared with them.
     */
    private val caller = javaClass.classLoader.getResourceAsStream("$pkg/Caller.class")!!.readBytes()
    private val child = javaClass.classLoader.getResourceAsStream("$pkg/Child.class")!!.readBytes()

    // inputs: a directory holding Caller and a jar holding Child
    private val classes by lazy { tmp.newFolder("classes") }
    /**
     * Being lazy, the file is created and filled on first access, which happens when run builds
     * its directory input.
     */
    private val callerFile by lazy { File(classes, "$pkg/Caller.class").apply { parentFile.mkdirs(); writeBytes(caller) } }
    private val jar by lazy {
        tmp.newFile("lib.jar").apply {
            ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry("$pkg/Child.class")); it.write(child) }
        }
    }
    private val out by lazy { tmp.newFolder("out") }

    private val outputs = object : TransformOutputProvider {
        // Removes the out folder itself, and later writes recreate it through their mkdirs calls.
        override fun deleteAll() {
            out.deleteRecursively()
        }

        override fun getContentLocation(name: String, types: Set<QualifiedContent.ContentType>?,
                                        scopes: MutableSet<in QualifiedContent.Scope>?, format: Format) =
                File(out, if (format == Format.JAR) "$name.jar" else name)
    }

    private fun run(incremental: Boolean, status: Status, applyFor: Array<String>? = null) {
        // Both inputs get the same status, and changedFiles is only read on incremental runs.
        val dirInput = fake<DirectoryInput>("getName" to "classes", "getFile" to classes, "getChangedFiles" to mapOf(callerFile to status))
        val jarInput = fake<JarInput>("getName" to "lib", "getFile" to jar, "getStatus" to status)
        val input = fake<TransformInput>("getDirectoryInputs" to listOf(dirInput), "getJarInputs" to listOf(jarInput))
        val invocation = fake<TransformInvocation>("getInputs" to listOf(input), "getReferencedInputs" to listOf<TransformInput>(),
                "getOutputProvider" to outputs, "isIncremental" to incremental, "getContext" to fake<Context>("getVariantName" to "debug"))
        val ext = CAExtension().apply { this.applyFor = applyFor }
        // There is no classpath beyond the inputs, and Child is excluded by the ignore pattern.
        CaMaaTransformerImpl(TransformConfig(invocation, listOf(), listOf(Regex(".*/Child")), ext), parser).doIt()
    }

    private fun outCaller() = File(out, "classes/$pkg/Caller.class")

    private fun outChild() = ZipFile(File(out, "lib.jar")).use { zip -> zip.getInputStream(zip.getEntry("$pkg/Child.class")).readBytes() }

    @Test
    fun classesAreInstrumentedUnlessIgnored() {
        // In a full run the status is unused, because every input is treated as ADDED.
        run(false, Status.NOTCHANGED)
        // ISO-8859-1 maps each byte to one char, so finding the Hooks internal name shows the
        // reverse call was redirected into the constant pool.
        assertTrue(String(outCaller().readBytes(), Charsets.ISO_8859_1).contains("$pkg/Hooks"))
        assertArrayEquals(child, outChild())
    }

    @Test
    fun incrementalRunDeletesTheOutputsOfRemovedInputs() {
        run(false, Status.NOTCHANGED)
        assertTrue(outCaller().exists() && File(out, "lib.jar").exists())
        // The second, incremental run reports both inputs REMOVED, so both outputs from the first
        // run must be deleted.
        run(true, Status.REMOVED)
        assertFalse(outCaller().exists() || File(out, "lib.jar").exists())
    }

    @Test
    fun variantsOutsideApplyForAreCopiedUnchanged() {
        // The fake context's variant is debug, so applyFor listing only release leaves every class
        // unchanged.
        run(false, Status.NOTCHANGED, arrayOf("release"))
        assertArrayEquals(caller, outCaller().readBytes())
    }
}
