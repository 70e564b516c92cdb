/*
 * Bundles the inputs for one transform run: the invocation, the boot classpath, the ignore
 * patterns and the plugin configuration.
 */
package com.ca.dxapm.sdk.gradle.plugin

import com.android.build.api.transform.TransformInvocation
import com.ca.dxapm.sdk.gradle.plugin.extension.CAExtension
import java.io.File

data class TransformConfig(
    val transformInvocation: TransformInvocation,
    val androidClasspath: List<File>,
    val ignorePaths: List<Regex>,
    val pluginConfig: CAExtension
)
