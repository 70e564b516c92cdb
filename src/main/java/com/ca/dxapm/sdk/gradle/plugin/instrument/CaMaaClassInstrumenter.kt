package com.ca.dxapm.sdk.gradle.plugin.instrument

import com.ca.dxapm.sdk.gradle.plugin.InstrumentationConfig
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser
import java.net.URLClassLoader
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter

class CaMaaClassInstrumenter (private val config:InstrumentationConfig, private val xmlParser: XmlParser){

    /**
     * A single loader over the runtime classpath is built per instrumenter and reused for every
     * class, because frame computation has to resolve common super types.
     */
    private val cl = URLClassLoader(config.runtimeClasspath.toTypedArray())
    fun instrument(input:ByteArray):ByteArray {
        val cr = ClassReader(input)

        // frames are computed against the project's runtime classpath
        val cw = object : ClassWriter(ClassWriter.COMPUTE_MAXS or ClassWriter.COMPUTE_FRAMES) {
            override fun getClassLoader(): ClassLoader {
                return cl
            }
        }

        val cv = CaMaaInstrumentationVisitor(cw,config,xmlParser)
        try{
            // If accept throws, the exception is logged and the class is returned unchanged.
            cr.accept(cv, ClassReader.EXPAND_FRAMES)
        }
        catch (e:Exception){
            Logger.print("Exception while accepting class "+e.message)
            return input
        }
        // className is set by visit during accept, so this names the class just done.
        Logger.print("Instrumentation done for ${CaMaaInstrumentationVisitor.className} \n")
        return cw.toByteArray()
    }

    // Releases the classpath's jar files once the run is done.
    fun close() = cl.close()

}
