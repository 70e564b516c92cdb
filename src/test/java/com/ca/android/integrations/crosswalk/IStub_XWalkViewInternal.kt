package com.ca.android.integrations.crosswalk

// Test stand-in for the SDK's stub type.
open class IStub_XWalkViewInternal {
    /**
     * An empty body is enough; the tests look only at the call instruction.
     */
    fun load() {}
}
