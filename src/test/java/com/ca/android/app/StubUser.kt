package com.ca.android.app

import com.ca.android.integrations.crosswalk.IStub_XWalkViewInternal

// Test class in the SDK's stub package, using a stub type in a descriptor and as a call owner.
class StubUser {
    /**
     * Both the parameter type and the owner of load() are rewritten to the real class.
     */
    fun use(view: IStub_XWalkViewInternal) = view.load()
}
