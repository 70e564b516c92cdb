package com.ca.dxapm.sdk.gradle.plugin.dumps

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Opcodes

/**
 * Writes the methods that take back the names of the originals renamed to org_* by the visitor.
 * Each one reports to the SDK's EventReporter; maxs and frames are computed by the ClassWriter.
 */
class MethodDumps {

    private val reporter = "com/ca/android/integrations/EventReporter"
    private val fragment = "android/support/v4/app/Fragment"

    /**
     * build() hands the builder to the SDK and returns org_build().
     */
    fun OkHttpBuildMethod(cw: ClassVisitor) {
        val builder = "okhttp3/OkHttpClient\$Builder"
        // Same name and descriptor as the renamed original, so every existing caller of build()
        // now lands here.
        val mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "build", "()Lokhttp3/OkHttpClient;", null, null)
        mv.visitCode()
        mv.visitVarInsn(Opcodes.ALOAD, 0)
        // Reported before org_build runs, so the SDK gets the builder before the client exists.
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, reporter, "reportHttpClientBuild", "(L$builder;)V", false)
        mv.visitVarInsn(Opcodes.ALOAD, 0)
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, builder, "org_build", "()Lokhttp3/OkHttpClient;", false)
        mv.visitInsn(Opcodes.ARETURN)
        mv.visitMaxs(0, 0)
        mv.visitEnd()
    }

    fun fragmentOnResume(cw: ClassVisitor) {
        fragmentMethod(cw, "onResume", "reportFragmentResume")
    }

    fun fragmentOnPause(cw: ClassVisitor) {
        fragmentMethod(cw, "onPause", "reportFragmentPause")
    }

    // name() calls org_name(), then reports the fragment to the SDK
    private fun fragmentMethod(cw: ClassVisitor, name: String, hook: String) {
        val mv = cw.visitMethod(Opcodes.ACC_PUBLIC, name, "()V", null, null)
        mv.visitCode()
        mv.visitVarInsn(Opcodes.ALOAD, 0)
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, fragment, "org_$name", "()V", false)
        mv.visitVarInsn(Opcodes.ALOAD, 0)
        // The report follows the original body, so it sees the fragment after onResume or onPause
        // has run.
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, reporter, hook, "(L$fragment;)V", false)
        mv.visitInsn(Opcodes.RETURN)
        mv.visitMaxs(0, 0)
        mv.visitEnd()
    }
}
