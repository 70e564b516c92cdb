package android.support.v4.app

// Test class named like the support library's Fragment.
open class Fragment {
    var calls = ""

    open fun onResume() {
        // calls records which original bodies ran, in order.
        calls += "resume"
    }

    open fun onPause() {
        calls += "pause"
    }
}
