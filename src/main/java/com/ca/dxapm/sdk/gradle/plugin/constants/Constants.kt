/*
 * Holds stub descriptors in the companion object, each a comma-separated triple: a stub class's
 * internal name, the internal name of the class it is paired with, and a group tag. All eight are
 * also gathered in stubsArray, so a new stub must be added there as well as declared.
 */
package com.ca.dxapm.sdk.gradle.plugin.constants

class Constants {
    companion object {
        /**
         * MAAStub leaves the second and third fields empty, so a comma split still yields three
         * fields, the last two blank.
         */
        val MAAStub = "com/ca/android/integrations/MAAStub,,"
        val IStub_XWalkGetBitmapCallbackInternal = "com/ca/android/integrations/crosswalk/IStub_XWalkGetBitmapCallbackInternal,org/xwalk/core/internal/XWalkGetBitmapCallbackInternal,crosswalk"
        /**
         * The \$ escape stops Kotlin from reading a template, so the string holds the JVM
         * nested-class name XWalkUIClientInternal$LoadStatusInternal.
         */
        val IStub_XWalkUIClientInternal_LoadStatusInternal = "com/ca/android/integrations/crosswalk/IStub_XWalkUIClientInternal_LoadStatusInternal,org/xwalk/core/internal/XWalkUIClientInternal\$LoadStatusInternal,crosswalk"
        val IStub_XWalkWebResourceRequestInternal = "com/ca/android/integrations/crosswalk/IStub_XWalkWebResourceRequestInternal,org/xwalk/core/internal/XWalkWebResourceRequestInternal,crosswalk"
        val IStub_XWalkViewInternal = "com/ca/android/integrations/crosswalk/IStub_XWalkViewInternal,org/xwalk/core/internal/XWalkViewInternal,crosswalk"
        val IStub_XWalkResourceClientInternal = "com/ca/android/integrations/crosswalk/IStub_XWalkResourceClientInternal,org/xwalk/core/internal/XWalkResourceClientInternal,crosswalk"
        val IStub_XWalkWebResourceResponseInternal = "com/ca/android/integrations/crosswalk/IStub_XWalkWebResourceResponseInternal,org/xwalk/core/internal/XWalkWebResourceResponseInternal,crosswalk"
        val IStub_XWalkUIClientInternal = "com/ca/android/integrations/crosswalk/IStub_XWalkUIClientInternal,org/xwalk/core/internal/XWalkUIClientInternal,crosswalk"
        // array of all stubs
        val stubsArray = arrayOf(MAAStub,IStub_XWalkGetBitmapCallbackInternal
                ,IStub_XWalkUIClientInternal_LoadStatusInternal,IStub_XWalkWebResourceRequestInternal
                ,IStub_XWalkViewInternal,IStub_XWalkResourceClientInternal
                ,IStub_XWalkWebResourceResponseInternal,IStub_XWalkUIClientInternal)
    }
}
