/*
 * Rewrites class names and method call sites from lists of ReplacementElement rules. Each process
 * method scans its rules and builds either a new class name or a MethodDetails describing the call
 * to emit. Most of them return null when nothing matches, so the caller keeps the original. Every
 * successful rewrite sets the shared CaMaaInstrumentationVisitor.isModified flag, and this code
 * only ever sets it to true. Exceptions inside the scans are caught and logged through
 * Logger.print, so a failing rule yields whatever result was built so far.
 */
package com.ca.dxapm.sdk.gradle.plugin.parser

import com.ca.dxapm.sdk.gradle.plugin.instrument.CaMaaInstrumentationVisitor
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger
import org.objectweb.asm.Opcodes

class ReplaceUtil {

    companion object{
        /**
         * Returns replaceTo of the first rule whose replaceFrom equals className exactly, or null
         * if none does; rules with a null replaceFrom never match.
         */
        fun processClassReplacements(classReplacementList: List<ReplacementElement>, className: String) : String? {
            var replacedString: String? = null
            try {
                for (replace in classReplacementList)  {
                    if (replace.replaceFrom?.equals(className) == true) {
                        replacedString = replace.replaceTo
                        break
                    }
                }
            } catch (e: java.lang.Exception) {
                Logger.print("Exception while class replacement $className :: ${e.message}")
            }
            return replacedString
        }

        /**
         * Every rule is scanned with no early exit, and any single match makes the result true.
         */
        fun checkFileSkip(methodReplacementList: List<ReplacementElement>, className: String) : Boolean {
            var fileToBeSkipped = false
            try {
                for (replace in methodReplacementList) {
                    if (replace.skipFiles != null) {
                        // skipFiles is a comma-separated list; each non-empty entry is a substring
                        // test, so "Foo" also skips "FooBar".
                        for(fileToSkip in replace.skipFiles!!.split(",")){
                            if(fileToSkip.isNotEmpty() && className.contains(fileToSkip))
                                fileToBeSkipped = true
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.print("Exception while checking file skiping $className :: ${e.message}")
            }
            return fileToBeSkipped
        }

        /**
         * The null checks run before the try block, so a null argument throws to the caller
         * instead of being logged.
         */
        fun processMethodReplacement(methodReplacementList: List<ReplacementElement>, opcode: Int?, owner: String?, name: String?, desc: String?) : MethodDetails? {
            val methodDetails = MethodDetails()
            methodDetails.opcodeInfo = opcode ?: throw NullPointerException()
            methodDetails.owner = owner ?: throw NullPointerException()
            methodDetails.name = name ?: throw NullPointerException()
            methodDetails.desc = desc ?: throw NullPointerException()
            Logger.print("Method replacement $opcode :: $owner :: $name :: $desc")
            try {
                for (replace in methodReplacementList) {
                    // All three fields must match exactly, and the first matching rule wins
                    // because of the return below.
                    if (owner == replace.ownerFrom && name == replace.replaceFrom && desc == replace.descFrom) {

                        methodDetails.owner = replace.ownerTo
                        methodDetails.desc = replace.descTo
                        methodDetails.name = replace.replaceTo

                        // methodTo picks a new opcode; for example, "invoke-direct" gives
                        // INVOKESPECIAL. An empty or unknown name (-1) keeps the original opcode.
                        if (replace.methodTo.isNotEmpty() && getOpcodeFromName(replace.methodTo) != -1)
                            methodDetails.opcodeInfo = getOpcodeFromName(replace.methodTo)
                        else methodDetails.opcodeInfo = opcode

                        CaMaaInstrumentationVisitor.isModified = true
                        return methodDetails
                    }
                }
            } catch (e: Exception) {
                Logger.print("Exception while method replacement :: ${e.message}")
            }
            // null when no rule matched, so the caller keeps the call as it was
            return null
        }

        /**
         * Never returns null: when no pattern matches, the result is an unchanged copy of the
         * inputs.
         */
        fun processRegExReplacement(regexReplacementList: List<ReplacementElement>, opcode: Int, owner: String, name: String, desc: String, superClass : String) : MethodDetails? {
            Logger.print("Replacing REGEX replacement :: $opcode :: $owner :: $name :: $desc")
            val methodDetails = MethodDetails()
            methodDetails.opcodeInfo = opcode
            methodDetails.owner = owner
            methodDetails.name = name
            methodDetails.desc = desc
            try {
                for(replace in regexReplacementList){
                    // A rule applies when it has no matcher or its matcher equals superClass
                    // ignoring case.
                    if(replace.matcher == null || replace.matcher?.equals(superClass, true)!!){
                        for (pattern: String in replace.patterns){
                            // A pattern reads as "opcode-name,owner", e.g. "invoke-static,a/B";
                            // anything with fewer than two comma parts is ignored.
                            if(pattern.isNotEmpty() && pattern.split(',').size >= 2){
                                val opcodeFrom = getOpcodeFromName(pattern.split(',')[0])
                                if(opcodeFrom == opcode && owner.equals(pattern.split(',')[1], true)){
                                    Logger.print("Instrumenting REGEX :: $opcodeFrom -- $owner")
                                    methodDetails.owner = replace.ownerTo
                                    CaMaaInstrumentationVisitor.isModified = true
                                    // This leaves only the pattern loop, so a later matching rule
                                    // can still overwrite owner with its own ownerTo.
                                    break
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.print("Exception while instrumenting REGEX :: ${e.message}")
            }
            return methodDetails
        }

        /**
         * Only rules without a matcher are used; each pattern is a plain substring replaced by
         * replaceTo in both owner and desc.
         */
        fun processSpecialReplacement(specialReplacementList: List<ReplacementElement>, owner: String?, desc: String) : MethodDetails? {
            var ownerTmp: String? = null
            var descTmp: String? = null
            var methodDetails: MethodDetails? = null
            try {
                Logger.print("Instrumenting special REGEX :: $owner :: $desc")
                for(replace in specialReplacementList){
                    if(replace.matcher == null){
                        for (pattern: String in replace.patterns){
                            if(owner != null && owner.contains(pattern)){
                                if(ownerTmp == null)
                                    ownerTmp = owner
                                // Replacements build on the previous result, so several patterns
                                // and rules can apply in turn to the same string.
                                ownerTmp = ownerTmp?.replace(pattern, replace.replaceTo)
                            }
                            if(desc.contains(pattern)){
                                if(descTmp == null)
                                    descTmp = desc
                                descTmp = descTmp?.replace(pattern, replace.replaceTo)
                            }
                        }
                    }
                }
                // A result exists only if something changed; its opcodeInfo and name stay at their
                // defaults (0 and empty).
                if (ownerTmp != null || descTmp != null) {
                    methodDetails = MethodDetails()
                    methodDetails.owner = owner ?: ""
                    methodDetails.desc = desc
                    if (ownerTmp != null)
                        methodDetails.owner = ownerTmp
                    if (descTmp != null)
                        methodDetails.desc = descTmp
                    CaMaaInstrumentationVisitor.isModified = true
                }
            } catch (e: Exception) {
                Logger.print("Exception while special instrumentation :: ${e.message}")
            }
            return methodDetails
        }

        /**
         * Matching is case-sensitive, and both "invoke-direct" and "invoke-special" map to
         * INVOKESPECIAL.
         */
        fun getOpcodeFromName(name: String) : Int {
            when (name) {
                "invoke-static" -> return Opcodes.INVOKESTATIC
                "invoke-virtual" -> return Opcodes.INVOKEVIRTUAL
                "invoke-direct" -> return Opcodes.INVOKESPECIAL
                "invoke-special" -> return Opcodes.INVOKESPECIAL
            }
            // -1 marks an unknown name; callers compare against it before using the result.
            return -1
        }
    }
}
