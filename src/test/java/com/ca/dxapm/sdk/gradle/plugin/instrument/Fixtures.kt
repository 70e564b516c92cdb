/*
 * Gives the instrumenter tests classes whose results show which rule fired. Child and Plain cover
 * superclass and regex rules, Caller and SkipCaller cover call replacement with a skip, and
 * ListUser covers an unmatched interface call. Chooser needs a common super class for its frames,
 * and ClientFactory has a build outside the OkHttp builder.
 */
package com.ca.dxapm.sdk.gradle.plugin.instrument

import okhttp3.OkHttpClient

// Small classes for the instrumenter tests; test resource android.xml names them.

fun greet() = " greet"

open class OldBase {
    open fun hello() = "old"
}

open class NewBase {
    open fun hello() = "new"

    companion object {
        @JvmStatic
        fun greet() = " new greet"
    }
}

class Child : OldBase() {
    override fun hello() = super.hello() + greet()
}

class Plain {
    fun hello() = greet()
}

object Hooks {
    @JvmStatic
    fun reverse(sb: StringBuilder): StringBuilder = sb.append("!")
}

class Caller {
    fun run() = StringBuilder("ab").reverse().toString()
}

class SkipCaller {
    fun run() = StringBuilder("ab").reverse().toString()
}

class ListUser {
    fun count(): Int {
        val list: MutableList<String> = ArrayList()
        list.add("a")
        return list.size
    }
}

class Chooser {
    fun pick(b: Boolean): Any = if (b) OldBase() else Plain()
}

class ClientFactory {
    fun build(): OkHttpClient = OkHttpClient()
}
