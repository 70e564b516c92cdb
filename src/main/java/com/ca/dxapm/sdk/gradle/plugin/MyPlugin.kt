/*
 * When applied, the plugin first requires the project's "android" extension to be an AppExtension
 * and throws otherwise. It reads rules from <root>/cadxapmsdk/android.xml into an XmlParser and
 * registers a CaMaaTransformer built with that parser, or with a new XmlParser when reading gives
 * none. It then creates the "cadxapmsdk" extension, which the transformer looks up only when its
 * transform runs. Last, it makes sure the logger file exists and stores its path in the shared
 * finalPath.
 */
package com.ca.dxapm.sdk.gradle.plugin

import com.android.build.gradle.AppExtension
import com.ca.dxapm.sdk.gradle.plugin.extension.CAExtension
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser
import java.io.File
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.LogLevel

/**
 * Gradle plugin that registers [CaMaaTransformer] on Android app projects and creates
 * the "cadxapmsdk" extension.
 */
class MyPlugin : Plugin<Project> {

    companion object {
        /**
         * Empty until createLoggerFile runs during apply; as a companion field it holds the path
         * from the most recent apply in this JVM.
         */
        var finalPath = ""
    }
    /**
     * Main plugin method, called when the plugin is applied to a project
     */
    override fun apply(project: Project) {
        project.logger.log(LogLevel.INFO, "MyPlugin applied")
        val ext = project.extensions.findByName("android")

        // The is-check also smart-casts ext so registerTransform can be called; a project with no
        // android extension, or a non-app one, goes to the throw.
        if (ext != null && ext is AppExtension) {
            project.logger.log(LogLevel.INFO, "Registering transform")

            val xmlParser = readXmlProperties(project)

            // Without android.xml there are no rules; the OkHttp and Fragment hooks still apply.
            ext.registerTransform(CaMaaTransformer(project, xmlParser ?: XmlParser()))

            // Created after registration; the build script can still configure it before transform
            // looks it up.
            project.extensions.create("cadxapmsdk", CAExtension::class.java)

            createLoggerFile(project)

        } else {
            throw Exception(MyPlugin::class.java.name + " plugin may only be applied to Android app projects")
        }
    }

    /**
     * Returns null both when the file is absent and when parsing throws, so callers cannot tell
     * the two apart.
     */
    fun readXmlProperties(project: Project): XmlParser? {
        var xmlParser: XmlParser? = null
        val completePath = StringBuilder().append(project.rootDir.absolutePath).append(File.separator).append("cadxapmsdk")
                .append(File.separator).append("android.xml").toString()
        Logger.print("Reading android.xml file")
        try {
            val xmlFile = File(completePath)
            Logger.print("Does xml file exist :: ${xmlFile.exists()}")

            if (xmlFile.exists()) {
                xmlParser = XmlParser()
                xmlParser.parseXML(completePath)
                Logger.print("Number of activities :: ${xmlParser.getClassReplacementList().size}")
            } else {
                Logger.print("android.xml file under <project>/cadxapmsdk/android.xml is missing")
            }
            return xmlParser
        } catch (e: Exception) {
            Logger.print("Exception while reading android.xml :: ${e.message}")
            e.printStackTrace()
            return null
        }
    }

    fun createLoggerFile(project: Project) {

        // Resolves to <root>/cadxapmsdk/logger.txt; the cadxapmsdk directory is made when missing.
        val completePath = StringBuilder().append(project.rootDir.absolutePath).append(File.separator).append("cadxapmsdk")
                .append(File.separator).append("logger.txt").toString()
        val logFile = File(completePath)
        finalPath = completePath
        if (!logFile.exists()) {
            // createNewFile throws when the parent directory is missing, so the directory must be
            // made first.
            logFile.parentFile.mkdirs()
            logFile.createNewFile()
        }
    }
}
