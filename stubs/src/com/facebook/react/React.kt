// Stand-in for React Native's host classes (the framework can't be had here): the delegate loads
// the application's packages into one ReactApplicationContext; there is no JavaScript engine and
// no renderer, so the screen stays plain.
package com.facebook.react

import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

abstract class ReactNativeHost(application: Application) {
    abstract fun getPackages(): List<ReactPackage>
}

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
}

open class ReactActivityDelegate(private val activity: ReactActivity?, mainComponentName: String?) {
    private var reactContext: ReactApplicationContext? = null
    open val currentReactContext: ReactApplicationContext? get() = reactContext

    /**
     * React Native builds the context in the background and makes the activity current on resume;
     * this stub does both here, so the context exists once onCreate returns.
     */
    open fun onCreate(savedInstanceState: Bundle?) {
        val host = activity!!
        val context = ReactApplicationContext(host.application)
        context.onHostResume(host)
        for (reactPackage in (host.application as ReactApplication).reactNativeHost.getPackages()) {
            reactPackage.createNativeModules(context).forEach(context::addNativeModule)
        }
        reactContext = context
    }

    /** Returns whether JavaScript handled the press; with no JavaScript here it never does. */
    open fun onBackPressed(): Boolean = false

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        currentReactContext?.onActivityResult(activity!!, requestCode, resultCode, data)
    }
}
