// Stand-in for React Native's bridge types (the framework can't be had here): arrays and maps are
// plain Java lists and maps, and a module method is called directly where JavaScript would call it.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Intent

interface NativeModule {
    fun getName(): String
}

/**
 * This stub drops the context; React Native's base module keeps it for getReactApplicationContext.
 */
abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

/**
 * React Native's Promise has more reject overloads, such as one that takes only a Throwable; this
 * stub declares two.
 */
interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}

interface ActivityEventListener {
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}

open class BaseActivityEventListener : ActivityEventListener {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
}

interface ReadableArray {
    fun size(): Int
    fun getMap(index: Int): ReadableMap?
}

interface ReadableMap {
    fun hasKey(name: String): Boolean
    fun isNull(name: String): Boolean
    fun getString(name: String): String?
    fun getInt(name: String): Int
}

interface WritableArray : ReadableArray {
    fun pushMap(map: ReadableMap?)
}

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)
    fun putInt(key: String, value: Int)
    fun putNull(key: String)
}

class JavaOnlyArray(private val values: MutableList<Any?> = ArrayList()) : WritableArray {
    override fun size() = values.size
    override fun getMap(index: Int) = values[index] as ReadableMap?
    override fun pushMap(map: ReadableMap?) {
        values.add(map)
    }
    override fun toString() = values.toString()
}

class JavaOnlyMap(private val values: MutableMap<String, Any?> = LinkedHashMap()) : WritableMap {
    override fun hasKey(name: String) = values.containsKey(name)
    override fun isNull(name: String) = values[name] == null
    override fun getString(name: String) = values[name] as String?
    override fun getInt(name: String) = (values[name] as Number).toInt()
    override fun putString(key: String, value: String?) {
        values[key] = value
    }
    override fun putInt(key: String, value: Int) {
        values[key] = value
    }
    override fun putNull(key: String) {
        values[key] = null
    }
    override fun toString() = values.toString()
}

object Arguments {
    @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()
    @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
}
