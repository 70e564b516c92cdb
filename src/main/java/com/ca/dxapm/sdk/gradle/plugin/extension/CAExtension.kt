/*
 * Mutable settings with defaults: every switch starts false, applyFor null, ignoreClasses an empty
 * array.
 */
package com.ca.dxapm.sdk.gradle.plugin.extension

open class CAExtension {
    var logVisits: Boolean = false
    var disableHttp: Boolean = false
    var disableUI: Boolean = false
    var logInstrumentation: Boolean = false
    var applyFor: Array<String>? = null
    var ignoreClasses: Array<String>? = arrayOf()
}
