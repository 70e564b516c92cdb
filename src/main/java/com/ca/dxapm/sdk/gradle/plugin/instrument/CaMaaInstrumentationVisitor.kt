/*
 * Rewrites one class as ASM streams it through. visit records the class and may swap its
 * superclass, visitMethod renames or retypes selected methods, each method's MyMethodVisitor
 * redirects call instructions, and visitEnd appends generated methods. Rules come from the
 * XmlParser lists via ReplaceUtil, and the stubReplacement flag switches both method and call
 * rewriting to the special-replacement list. The per-class fields are set in visit and read later,
 * so ASM's order of visit, then visitMethod, then visitEnd is required.
 */
package com.ca.dxapm.sdk.gradle.plugin.instrument

import com.ca.dxapm.sdk.gradle.plugin.InstrumentationConfig
import com.ca.dxapm.sdk.gradle.plugin.dumps.MethodDumps
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger
import com.ca.dxapm.sdk.gradle.plugin.parser.MethodDetails
import com.ca.dxapm.sdk.gradle.plugin.parser.ReplaceUtil
import com.ca.dxapm.sdk.gradle.plugin.parser.XmlParser
import org.gradle.api.logging.Logging
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.AdviceAdapter

class CaMaaInstrumentationVisitor (private val cw: ClassVisitor, private val config: InstrumentationConfig, private val  xmlParser: XmlParser) : ClassVisitor(ASM_API_VERSION, cw), Opcodes {
    companion object {
        private const val ASM_API_VERSION = Opcodes.ASM7

        /**
         * Written by every visit and read by CaMaaClassInstrumenter after accept; being shared by
         * all instances, it holds only the latest class.
         */
        var className = ""
        /**
         * Set true by any superclass swap or method rename or retype; nothing here clears it.
         */
        var isModified = false
    }

    var canDisplay = false
    /**
     * Once true it stays true for this instance; it selects the special-replacement path in
     * visitMethod and visitMethodInsn.
     */
    var stubReplacement = false
    /**
     * Kept per instance so later callbacks see this class's name, not the shared className.
     */
    var classNameTemp = ""
    /**
     * The superclass as read, before replacement; it is passed to the regex replacement for every
     * call.
     */
    var superClassNameTemp = ""
    /**
     * When true, method-rule replacements are skipped for this class, while regex replacements
     * still apply.
     */
    var skipTheFile = false
    private val logger = Logging.getLogger(CaMaaInstrumentationVisitor::class.java)

    override fun visit(
            version: Int,
            access: Int,
            name: String,
            signature: String?,
            superName: String,
            interfaces: Array<out String>?,
    ) {
        var superClassNameNew = superName
        className = name
        classNameTemp = name
        superClassNameTemp = superName
        Logger.print("Instrumenting class ${name}")
        if(config.logVisits) {
            logger.debug("VISITING CLASS ${name}")
            logger.debug("  signature: ${signature} superName: ${superName} interfaces: ${interfaces?.joinToString()}")
        }
         if(name.contains("com/ca/android/app")){
            Logger.print("Processing stub instrumentation")
            stubReplacement = true
        }


        // Ordinary classes always get superclass replacement; a stub class gets it only if its
        // superclass contains the IStub_XWalkGetBitmapCallbackInternal name.
        if (!stubReplacement || superName.contains("com/ca/android/integrations/crosswalk/IStub_XWalkGetBitmapCallbackInternal")) {
            val newSuperClassName = ReplaceUtil.processClassReplacements(xmlParser.getClassReplacementList(),superName)
            // A null result means no rule matched and the original superclass is kept.
            if (newSuperClassName != null) {
                superClassNameNew = newSuperClassName
                isModified = true
                Logger.print("Instrumenting super class:: ${classNameTemp} :: new super :: ${superClassNameNew}")
            }
        }
        skipTheFile = ReplaceUtil.checkFileSkip(xmlParser.getMethodReplacementList(),name)
        // Only the superclass may change; name, signature and interfaces pass through as read.
        super.visit(version, access, name, signature, superClassNameNew, interfaces)
    }

    /**
     * Only visitMethodInsn is overridden, so no enter or exit advice is added; as an inner class
     * it reads the outer flags.
     */
    inner class MyMethodVisitor(api: Int, mv: MethodVisitor, access: Int, name: String, desc: String) :
            AdviceAdapter(api, mv, access, name, desc) {


        override fun visitMethodInsn(opcodeType: Int, owner: String, name: String, desc: String, itf: Boolean) {

            if(config.logVisits) {
                Logger.print("visitMethodInsn opcode: ${opcodeType} owner: ${owner} name: ${name} desc: ${desc}")
                logger.debug("visitMethodInsn opcode: ${opcodeType} owner: ${owner} name: ${name} desc: ${desc}")
            }
            if (!stubReplacement) {
                // The regex pass runs first, and its result, possibly null, feeds the method-rule
                // pass as opcode, owner, name and descriptor.
                val regExUpdatedMethod = ReplaceUtil.processRegExReplacement(xmlParser.getRegExReplacementList(),opcodeType,owner,name,desc,superClassNameTemp)
                var updatedMethodDetails:MethodDetails? = null
                if (!skipTheFile) {
                    updatedMethodDetails = ReplaceUtil.processMethodReplacement(xmlParser.getMethodReplacementList(), regExUpdatedMethod?.opcodeInfo, regExUpdatedMethod?.owner, regExUpdatedMethod?.name, regExUpdatedMethod?.desc)
                }
                // A method-rule match takes priority over a regex match.
                if (updatedMethodDetails != null) {
                    // Only a matched method rule gets here; it emits a non-interface call,
                    // whatever the original itf flag was.
                    super.visitMethodInsn(updatedMethodDetails.opcodeInfo, updatedMethodDetails.owner, updatedMethodDetails.name, updatedMethodDetails.desc, false)
                } else if (regExUpdatedMethod != null) {
                    // Regex match only: its owner is used, while the original opcode, name,
                    // descriptor and itf are kept.
                    super.visitMethodInsn(opcodeType, regExUpdatedMethod.owner, name, desc, itf)
                } else {
                    super.visitMethodInsn(opcodeType, owner, name, desc, itf)
                }
            }  else {
                Logger.print("Processing stub class insrumentation")
                // Stub classes match on owner and descriptor; the call keeps its opcode, name and
                // itf.
                val updatedMethodDetails = ReplaceUtil.processSpecialReplacement(xmlParser.getSpecialReplacementList(), owner, desc)
                if(updatedMethodDetails!=null) {
                    super.visitMethodInsn(opcodeType, updatedMethodDetails.owner, name, updatedMethodDetails.desc, itf)
                } else {
                    super.visitMethodInsn(opcodeType, owner, name, desc, itf)
                }
            }

        }

    }

    /**
     * Renames and retypes apply to the declared method, and its body is then visited under the new
     * name and descriptor.
     */
    override fun visitMethod(access: Int, name: String, desc: String,
                             signature: String?, exceptions: Array<String>?): MethodVisitor {
        var descCopy = desc
        var nameCopy = name

        if(config.logVisits){
            logger.debug("Visit method: ${name} desc: ${desc} signature: ${signature} exceptions: ${exceptions?.joinToString()}")
        }
        if (!stubReplacement) {
            // Unless disableHttp, OkHttpClient$Builder.build becomes org_build, and visitEnd then
            // adds methods from MethodDumps().OkHttpBuildMethod to the same class; name,
            // descriptor and class compare case-insensitively.
            if (name.equals("build",true) && desc.equals("()Lokhttp3/OkHttpClient;",true) && classNameTemp.contains("okhttp3/OkHttpClient\$Builder",true) && !config.disableHttp) { // check if we are in the Builder's build method
                isModified = true
                nameCopy = "org_build"
            } else if(name.equals("onResume") && classNameTemp.endsWith("android/support/v4/app/Fragment",true) && !config.disableUI){
                isModified = true
                nameCopy = "org_onResume"
            }  else if(name.equals("onPause") && classNameTemp.endsWith("android/support/v4/app/Fragment",true) && !config.disableUI){
                isModified = true
                nameCopy = "org_onPause"
            }
        } else {
            // Stub methods are matched on descriptor alone, with an empty owner, and only the
            // descriptor is replaced.
            val updatedMethodDetails = ReplaceUtil.processSpecialReplacement(xmlParser.getSpecialReplacementList(),"",desc)
            if(updatedMethodDetails!=null) {
                isModified = true
                descCopy = updatedMethodDetails.desc
            }
        }
        // The next visitor receives the new name and descriptor, so the output class declares the
        // renamed method.
        val mv = super.visitMethod(access, nameCopy, descCopy, signature, exceptions)
        // The adapter gets the same name and descriptor, so its view of arguments and return type
        // fits the method as written.
        return MyMethodVisitor(ASM_API_VERSION, mv, access, nameCopy,descCopy)
    }


    /**
     * Generated methods go straight to cw, bypassing this visitor's rewriting; any exception is
     * swallowed and visiting still ends normally.
     */
    override fun visitEnd() {
        // if we are processing an okhttp3.OkHttpClient.Builder class
        try {
            // The same conditions as the renames in visitMethod, so the methods added here pair
            // with the org_ methods.
            if (classNameTemp.contains("okhttp3/OkHttpClient\$Builder",true) && !config.disableHttp) {
                MethodDumps().OkHttpBuildMethod(cw)
            } else if (classNameTemp.endsWith("android/support/v4/app/Fragment",true) && !config.disableUI) {
                MethodDumps().fragmentOnPause(cw)
                MethodDumps().fragmentOnResume(cw)
            }
        } catch (e:Exception){

        }
        // Called last so the generated methods are added before the class is closed.
        super.visitEnd()
    }
}
