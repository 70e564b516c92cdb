/*
 * One replacement rule. ReplaceUtil reads different fields per operation, such as ownerFrom,
 * replaceFrom and descFrom for method matching.
 */
package com.ca.dxapm.sdk.gradle.plugin.parser

class ReplacementElement {
    var type : String? = null
    var replaceFor: String? = null
    var replaceFrom: String? = null
    var replaceTo: String = ""
    var skipFiles: String? = null
    var insertAfter: String? = null
    var insertWhat: String? = null
    var methodFrom: String? =  null
    var methodTo: String = ""
    var file: String? = null
    var matcher: String? = null
    var ownerFrom: String? = null
    var ownerTo: String = ""
    var descFrom: String? = null
    var descTo: String = ""
    /**
     * These entries are substrings in special replacement, or "opcode-name,owner" pairs in regex
     * replacement.
     */
    var patterns: List<String> = ArrayList()

}
