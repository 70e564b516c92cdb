package com.ca.dxapm.sdk.gradle.plugin

import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.AppExtension
import com.ca.dxapm.sdk.gradle.plugin.extension.CAExtension
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser
import java.io.File
import org.gradle.api.Project
import org.gradle.api.logging.Logging

/**
 *
 * This is the transform class that extends Transform class. The Transform class is very well
 * documented and understanding it is a must to use it effectively. You can override various methods in this
 * class and when the Plugin is executed it will be called at the respective times. To know which method needs
 * to be overridden and what methods can be called when, look into the documentation. This plugin only defines
 * those methods that are mandatory to override and cannot be called by anyone else.
 * <p>
 *
 *
 * To keep the class clean, the transform implementation is delegated to {@link CaMaaTransformerImpl} class.
 * This includes the class file parsing and modifying its contents. Please see the implementation of the class to
 * learn about the details.
 * <p>
 *
 *
 * The execution order of the different methods and its ordering is very important because,
 * for example, the input classes are available only within a call of transform method.
 *
 */
class CaMaaTransformer(private val project: Project, private val xmlParser: XmlParser) : Transform() {

    companion object {
        /**
         * Shared across all instances and reassigned at the start of every transform call, so it
         * holds the configuration of the most recent run.
         */
        var extension: CAExtension = CAExtension()
    }

    private val logger = Logging.getLogger(CaMaaTransformer::class.java)

    /**
     * Only compiled class files are requested; resources and other content types are not passed to
     * this transform.
     */
    private val typeClasses: Set<QualifiedContent.DefaultContentType> = setOf(QualifiedContent.DefaultContentType.CLASSES)
    /**
     * Covers the app module, its subprojects and external library jars, so dependency classes are
     * also seen by the delegate.
     */
    private val scopes: Set<QualifiedContent.Scope> = setOf(
            QualifiedContent.Scope.PROJECT,
            QualifiedContent.Scope.SUB_PROJECTS,
            QualifiedContent.Scope.EXTERNAL_LIBRARIES)

    override fun getName(): String {
        return CaMaaTransformer::class.java.simpleName
    }

    override fun getInputTypes(): Set<QualifiedContent.ContentType> {
        return typeClasses
    }

    override fun getScopes(): MutableSet<in QualifiedContent.Scope> {
        return scopes.toMutableSet()
    }

    /**
     * Incremental mode is declared here, so the delegate receives incremental invocations and must
     * process changed inputs rather than assume a full rebuild.
     */
    override fun isIncremental(): Boolean {
        return true
    }

    override fun transform(transformInvocation: TransformInvocation) {

        val start = System.currentTimeMillis()

        // fetch any plugin configuration if specified
        // The extension is looked up at execution time, after the build script has configured it;
        // a default instance is used when none is registered.
        extension = project.extensions.findByType(CAExtension::class.java) ?: CAExtension()
        logger.debug("config logVisits " + extension.logVisits)
        logger.debug("config logInstrumentation " + extension.logInstrumentation)

        val android = project.extensions.findByName("android") as AppExtension

        // These patterns match slash-separated class paths and keep the SDK's own packages out of
        // instrumentation.
        var ignores: List<Regex> = listOf(
                Regex("com/ca/android/bluetooth.*"),
                Regex("com/ca/android/integrations.*"),
                Regex("com/ca/mdo.*"),
                Regex("com/ca/org.*"),
                Regex("com/ca/integration.*"))
        if (extension.ignoreClasses != null) {
            for (ignoreClass in extension.ignoreClasses!!) {
                Logger.print("Ignoring classes : $ignoreClass")
                // User patterns are added after the defaults and compiled as given, so each entry
                // in ignoreClasses must be a valid regular expression.
                ignores = ignores + Regex(ignoreClass)
            }
        }

        val bootClassPaths = checkBootclasspaths(android.bootClasspath)
        val config = TransformConfig(transformInvocation, bootClassPaths, ignores, extension)
        val delegate = CaMaaTransformerImpl(config, xmlParser)
        delegate.doIt()

        val end = System.currentTimeMillis()
        logger.info("Transform took ${end - start}ms")
    }

    /**
     * With one entry such as ".../android-28/android.jar", the result is that entry plus
     * ".../android-28/optional/org.apache.http.legacy.jar". Any other size is returned unchanged.
     */
    fun checkBootclasspaths(bootClassPaths: List<File>): List<File> {

        var bClassPaths = bootClassPaths
        if (bClassPaths.size == 1) {
            // Add org.apache.http.legacy.jar located next to android.jar
            var legacyLibraryPath = bootClassPaths[0].path
            // Every occurrence of "android.jar" in the path is replaced, and the resulting file is
            // added without checking that it exists.
            legacyLibraryPath = legacyLibraryPath.replace("android.jar", "optional/org.apache.http.legacy.jar")
            bClassPaths = bootClassPaths + File(legacyLibraryPath)
        }
        return bClassPaths
    }
}
