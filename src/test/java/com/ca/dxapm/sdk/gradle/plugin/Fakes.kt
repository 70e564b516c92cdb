package com.ca.dxapm.sdk.gradle.plugin

import java.lang.reflect.Proxy

// A test-side implementation of a host interface: each named getter returns its value, the rest null.
inline fun <reified T> fake(vararg answers: Pair<String, Any?>): T {
    val map = answers.toMap()
    // Unnamed methods, even toString or equals, return null; for a primitive return type that null
    // throws when unboxed.
    return Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> map[method.name] } as T
}
