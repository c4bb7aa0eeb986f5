// Stand-in for Expo's ReactActivityDelegateWrapper (the framework can't be had here): it forwards
// to the delegate it wraps.
package expo.modules

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Only forwards and ignores isNewArchitectureEnabled; Expo's wrapper also runs its modules'
 * activity lifecycle hooks.
 */
class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
    override val currentReactContext: ReactApplicationContext? get() = delegate.currentReactContext
    override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
    override fun onBackPressed() = delegate.onBackPressed()
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        delegate.onActivityResult(requestCode, resultCode, data)
}
