/*
 * Copies every directory and jar input of one transform run to its output location, passing class
 * entries through one shared instrumenter when the variant is selected and no ignore pattern
 * matches the class name. The init block builds that instrumenter from config.androidClasspath
 * plus the files of all inputs and referenced inputs. doIt then walks the inputs and closes the
 * instrumenter at its end. A full run clears all outputs and treats every file and jar as ADDED.
 * An incremental run lets each file's or jar's status choose between deleting, rewriting or
 * leaving its output.
 */
package com.ca.dxapm.sdk.gradle.plugin

import com.android.build.api.transform.Format
import com.android.build.api.transform.Status
import com.ca.dxapm.sdk.gradle.plugin.instrument.CaMaaClassInstrumenter
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * Does the work of one [CaMaaTransformer] run: every directory and jar input goes to the output,
 * its classes through [CaMaaClassInstrumenter] unless an ignore pattern matches them.
 */
class CaMaaTransformerImpl(private val config: TransformConfig, private val xmlParser: XmlParser) {

    private val invocation = config.transformInvocation
    private val outputProvider = invocation.outputProvider

    /**
     * applyFor null means every variant; a variant that is not listed is copied unchanged.
     */
    private val applies = config.pluginConfig.applyFor?.contains(invocation.context.variantName) ?: true

    private val instrumenter: CaMaaClassInstrumenter

    init {
        // Frames are computed against the boot classpath plus every input, referenced ones too.
        val inputs = invocation.inputs + invocation.referencedInputs
        // A directory input adds its root folder and a jar input adds the jar file. All of them
        // become URLs in the instrumenter's runtime classpath.
        val files = config.androidClasspath + inputs.flatMap { input -> input.directoryInputs.map { it.file } + input.jarInputs.map { it.file } }
        val ext = config.pluginConfig
        instrumenter = CaMaaClassInstrumenter(InstrumentationConfig(files.map { it.toURI().toURL() },
                ext.logVisits, ext.disableHttp, ext.disableUI), xmlParser)
    }

    fun doIt() {
        val incremental = invocation.isIncremental
        Logger.print("Transforming variant ${invocation.context.variantName} incremental: $incremental instrument: $applies")
        // Without this, outputs of inputs removed since the last build would stay in place.
        if (!incremental) {
            outputProvider.deleteAll()
        }
        for (input in invocation.inputs) {
            for (dirInput in input.directoryInputs) {
                val dir = dirInput.file
                val outDir = outputProvider.getContentLocation(dirInput.name, dirInput.contentTypes, dirInput.scopes, Format.DIRECTORY)
                // A full run has no change set, so every regular file under the directory is
                // marked ADDED. For example, classes/a/B.class is written to outDir/a/B.class.
                val changed = if (incremental) dirInput.changedFiles else dir.walk().filter { it.isFile }.associateWith { Status.ADDED }
                for ((file, status) in changed) {
                    // Forward slashes on every OS keep the output layout stable and give
                    // transformEntry the slash-separated class names its ignore patterns are
                    // matched against.
                    val relative = file.relativeTo(dir).invariantSeparatorsPath
                    val target = File(outDir, relative)
                    if (status == Status.REMOVED) {
                        target.delete()
                    } else if (status != Status.NOTCHANGED && file.isFile) {
                        // The package folders under outDir may not exist yet on the first write.
                        target.parentFile.mkdirs()
                        target.writeBytes(transformEntry(relative, file.readBytes()))
                    }
                }
            }
            for (jarInput in input.jarInputs) {
                val outJar = outputProvider.getContentLocation(jarInput.name, jarInput.contentTypes, jarInput.scopes, Format.JAR)
                // A whole jar is rewritten when it changes, never entry by entry.
                val status = if (incremental) jarInput.status else Status.ADDED
                if (status == Status.REMOVED) {
                    outJar.delete()
                } else if (status != Status.NOTCHANGED) {
                    transformJar(jarInput.file, outJar)
                }
            }
        }
        // The instrumenter is closed only once every entry of every input has gone through it.
        instrumenter.close()
    }

    private fun transformJar(jar: File, outJar: File) {
        Logger.print("Transforming jar ${jar.name}")
        outJar.parentFile.mkdirs()
        ZipFile(jar).use { zip ->
            ZipOutputStream(outJar.outputStream()).use { out ->
                for (entry in zip.entries()) {
                    // Directory entries are dropped; entry names alone carry the folder layout.
                    if (entry.isDirectory) continue
                    val bytes = zip.getInputStream(entry).use { it.readBytes() }
                    // Only the name is copied, because instrumented bytes can differ in length, so
                    // size and CRC must be computed afresh.
                    out.putNextEntry(ZipEntry(entry.name))
                    out.write(transformEntry(entry.name, bytes))
                    out.closeEntry()
                }
            }
        }
    }

    /**
     * A class whose slash-separated path, without ".class", matches no ignore pattern is
     * instrumented; anything else is returned unchanged.
     */
    private fun transformEntry(path: String, bytes: ByteArray): ByteArray {
        if (!applies || !path.endsWith(".class")) {
            return bytes
        }
        val className = path.removeSuffix(".class")
        if (config.ignorePaths.any { it.matches(className) }) {
            Logger.print("Ignoring class $className")
            return bytes
        }
        return instrumenter.instrument(bytes)
    }
}
