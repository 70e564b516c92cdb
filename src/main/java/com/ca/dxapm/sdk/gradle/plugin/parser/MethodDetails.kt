/*
 * Mutable holder for one call's opcode, owner, name and descriptor.
 */
package com.ca.dxapm.sdk.gradle.plugin.parser

class MethodDetails {
    var opcodeInfo = 0
    var owner: String = ""
    var name: String = ""
    var desc: String = ""
}
